package dev.quanovan.render.vitrail.spirv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed SPIR-V module: the header words and the instruction stream. An instruction is an
 * {@code int[]} whose word 0 is the header {@code wordCount << 16 | opcode}, followed by its
 * operands, so a rewritten list serialises back without any other bookkeeping.
 */
final class SpirvModule {
    private static final int MAGIC = 0x07230203;

    /**
     * Side-effect-free value opcodes whose operands after the result id are all ids: conversions,
     * arithmetic, relational and logical tests, bit operations, and dynamic vector access.
     */
    static final Set<Integer> PURE_OPS;

    /** Opcodes without a result id. */
    private static final Set<Integer> NO_RESULT = Set.of(
        0, 2, 3, 4, 5, 6, 8, 10, 14, 15, 16, 17, 39, 56, 62, 63, 64, 71, 72, 74, 75, 99,
        218, 219, 224, 225, 228, 246, 247, 249, 250, 251, 252, 253, 254, 255, 317, 330, 331, 332,
        4416, 5380, 5632, 5633);

    static {
        var pure = new HashSet<Integer>();
        // OpConvertFToU .. OpQuantizeToF16, the saturating conversions and OpBitcast; the pointer
        // conversions are left out.
        for (int op = 109; op <= 116; op++) pure.add(op);
        pure.addAll(List.of(118, 119, 124));
        // OpSNegate .. OpSMulExtended
        for (int op = 126; op <= 152; op++) pure.add(op);
        // OpAny .. OpFUnordGreaterThanEqual, OpSelect aside (the caller adds it)
        for (int op = 154; op <= 191; op++) if (op != 169) pure.add(op);
        // OpShiftRightLogical .. OpBitCount
        for (int op = 194; op <= 205; op++) pure.add(op);
        // OpVectorExtractDynamic, OpVectorInsertDynamic
        pure.addAll(List.of(77, 78));
        PURE_OPS = Set.copyOf(pure);
    }

    /** The instructions after the five-word header, in module order. */
    final List<int[]> insns;
    int version;
    private final int generator;
    private int bound;
    private final int schema;

    private SpirvModule(int version, int generator, int bound, int schema, List<int[]> insns) {
        this.version = version;
        this.generator = generator;
        this.bound = bound;
        this.schema = schema;
        this.insns = insns;
    }

    /** Reads a module from the buffer's position to its limit, in either byte order. */
    static SpirvModule parse(ByteBuffer spirv) {
        ByteBuffer in = spirv.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (in.remaining() % 4 != 0 || in.remaining() < 20) {
            throw new IllegalArgumentException("Not a SPIR-V module: " + in.remaining() + " bytes");
        }
        int magic = in.getInt(in.position());
        if (magic == Integer.reverseBytes(MAGIC)) {
            in.order(ByteOrder.BIG_ENDIAN);
        } else if (magic != MAGIC) {
            throw new IllegalArgumentException("Not a SPIR-V module: magic " + Integer.toHexString(magic));
        }
        in.getInt();
        int version = in.getInt();
        int generator = in.getInt();
        int bound = in.getInt();
        int schema = in.getInt();
        var insns = new ArrayList<int[]>();
        while (in.hasRemaining()) {
            int header = in.getInt(in.position());
            int count = header >>> 16;
            if (count == 0 || count > in.remaining() / 4) {
                throw new IllegalArgumentException("Bad SPIR-V instruction length " + count
                    + " for opcode " + (header & 0xFFFF));
            }
            int[] insn = new int[count];
            for (int w = 0; w < count; w++) insn[w] = in.getInt();
            insns.add(insn);
        }
        return new SpirvModule(version, generator, bound, schema, insns);
    }

    /** The module as little-endian words, with the id bound grown to cover every id handed out. */
    byte[] bytes() {
        int words = 5;
        for (int[] insn : insns) words += insn.length;
        ByteBuffer out = ByteBuffer.allocate(words * 4).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(MAGIC).putInt(version).putInt(generator).putInt(bound).putInt(schema);
        for (int[] insn : insns) for (int word : insn) out.putInt(word);
        return out.array();
    }

    /** A fresh id: the bound is one past the highest id, so it is handed out and moved on. */
    int newId() {
        return bound++;
    }

    /** Result id to its defining instruction, for module-scope and function-local results alike. */
    Map<Integer, int[]> definitions() {
        var defs = new HashMap<Integer, int[]>();
        for (int[] insn : insns) {
            int id = resultId(insn);
            if (id >= 0) defs.put(id, insn);
        }
        return defs;
    }

    /** OpName targets and their names. */
    Map<Integer, String> names() {
        var names = new HashMap<Integer, String>();
        for (int[] insn : insns) {
            if (opcode(insn) == 5 && insn.length > 2) names.put(insn[1], string(insn, 2));
        }
        return names;
    }

    static int opcode(int[] insn) {
        return insn[0] & 0xFFFF;
    }

    /** The NUL-terminated UTF-8 literal that starts at {@code word}, packed low byte first. */
    static String string(int[] insn, int word) {
        var bytes = new java.io.ByteArrayOutputStream();
        for (int w = word; w < insn.length; w++) {
            for (int b = 0; b < 4; b++) {
                int c = insn[w] >>> (8 * b) & 0xFF;
                if (c == 0) return bytes.toString(StandardCharsets.UTF_8);
                bytes.write(c);
            }
        }
        throw new IllegalArgumentException("Unterminated SPIR-V string in opcode " + opcode(insn));
    }

    /** Words the literal string at {@code word} takes, its terminating NUL included. */
    static int stringWords(int[] insn, int word) {
        return string(insn, word).getBytes(StandardCharsets.UTF_8).length / 4 + 1;
    }

    /** The word that holds the result id: 2 after a result type, 1 for types, labels and imports, 0 for none. */
    static int resultWord(int opcode) {
        if (NO_RESULT.contains(opcode)) return 0;
        // OpString, OpExtInstImport, OpType*, OpDecorationGroup, OpLabel
        if (opcode == 7 || opcode == 11 || opcode >= 19 && opcode <= 38 || opcode == 73 || opcode == 248) return 1;
        return 2;
    }

    static int resultId(int[] insn) {
        int word = resultWord(opcode(insn));
        return word > 0 && word < insn.length ? insn[word] : -1;
    }

    static int resultType(int[] def) {
        return def[1];
    }

    /**
     * The word indexes that hold ids, the result type included and the result id left out; null
     * for an opcode whose operand layout is not known here.
     */
    static int[] idWords(int[] insn) {
        int op = opcode(insn);
        int n = insn.length;
        if (PURE_OPS.contains(op)) return range(n, 1, 3);
        return switch (op) {
            // The result type alone: OpUndef, OpConstantTrue/False, OpConstant, OpConstantNull,
            // OpFunctionParameter
            case 1, 41, 42, 43, 46, 55 -> new int[] {1};
            // Every operand an id: OpConstantComposite, OpFunctionCall, the access chains,
            // OpCompositeConstruct, OpCopyObject, OpTranspose, OpSelect, OpPhi
            case 44, 57, 65, 66, 67, 70, 80, 83, 84, 169, 245 -> range(n, 1, 3);
            case 12 -> { // OpExtInst: word 4 is the instruction number
                int[] operands = range(n, 5, 5);
                int[] words = new int[2 + operands.length];
                words[0] = 1;
                words[1] = 3;
                System.arraycopy(operands, 0, words, 2, operands.length);
                yield words;
            }
            case 54 -> new int[] {1, 4};                        // OpFunction: word 3 is the control mask
            case 59 -> n > 4 ? new int[] {1, 4} : new int[] {1}; // OpVariable: word 3 is the storage class
            case 61, 81 -> new int[] {1, 3};                     // OpLoad, OpCompositeExtract
            case 79, 82 -> new int[] {1, 3, 4};                  // OpVectorShuffle, OpCompositeInsert
            case 62, 63 -> new int[] {1, 2};                     // OpStore, OpCopyMemory
            case 248, 253, 56, 252, 255, 4416 -> new int[0];     // OpLabel, returns and kills, OpFunctionEnd
            case 249, 247, 254, 8, 16 -> new int[] {1};          // OpBranch, OpSelectionMerge, OpReturnValue, OpLine, OpExecutionMode
            case 246 -> new int[] {1, 2};                        // OpLoopMerge
            case 250 -> new int[] {1, 2, 3};                     // OpBranchConditional
            case 15 -> {                                         // OpEntryPoint: the function, then the interface
                int first = 3 + stringWords(insn, 3);
                int[] words = new int[1 + Math.max(0, n - first)];
                words[0] = 2;
                for (int w = first; w < n; w++) words[1 + w - first] = w;
                yield words;
            }
            case 17, 14, 11, 10, 19, 20, 21, 22, 26 -> new int[0];
            case 23, 24, 25, 27, 29 -> new int[] {2};            // vector, matrix, image, sampled image, runtime array
            case 28 -> new int[] {2, 3};                         // array: element type and length constant
            case 30, 33 -> range(n, 2, 2);                       // struct members, function return and parameters
            case 32 -> new int[] {3};                            // pointer: word 2 is the storage class
            default -> null;
        };
    }

    /** {@code first} followed by every word from {@code from} to the end. */
    private static int[] range(int length, int first, int from) {
        if (first == from) {
            int[] words = new int[Math.max(0, length - from)];
            for (int w = from; w < length; w++) words[w - from] = w;
            return words;
        }
        int[] words = new int[1 + Math.max(0, length - from)];
        words[0] = first;
        for (int w = from; w < length; w++) words[1 + w - from] = w;
        return words;
    }

    /** An instruction with its header word. */
    static int[] make(int opcode, int... operands) {
        int[] insn = new int[operands.length + 1];
        insn[0] = insn.length << 16 | opcode;
        System.arraycopy(operands, 0, insn, 1, operands.length);
        return insn;
    }
}
