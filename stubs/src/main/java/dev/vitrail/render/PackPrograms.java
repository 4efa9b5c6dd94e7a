// Stand-in for the Vitrail mod's compile of a pack's programs. The stand-in pack's dh_terrain program is a
// plain pair of SPIR-V 1.0 stages: the vertex stage writes vColor from the pack's uniform block and vPos
// from its input, the fragment stage draws vColor. As Vitrail does with each pair it compiles, the pair is
// handed to the LOD mod's uniform hoist when that mod is loaded, and what moved is logged.
package dev.vitrail.render;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PackPrograms {
    private static final Logger LOGGER = LoggerFactory.getLogger("vitrail");
    private static final String HOIST = "dev.quanovan.render.vitrail.spirv.UniformHoist";
    // Ids of the declarations both stages share.
    private static final int VOID = 1, FN = 2, FLOAT = 3, VEC4 = 4, INT = 5, C0 = 6, BLOCK = 7, P_BLOCK = 8,
            P_UVEC4 = 9, P_OUT = 10, P_IN = 11, U = 12, V_COLOR = 13, V_POS = 14, IO = 15, MAIN = 16, LABEL = 17,
            CHAIN = 18, A = 19, B = 20, BOUND = 21;
    private static final int VERTEX = 0, FRAGMENT = 4;

    private PackPrograms() {
    }

    /** Compiles the pack's programs; the dh_terrain pair goes through the uniform hoist when there is one. */
    static void compile(String pack, Set<String> programs) {
        if (!programs.contains("dh_terrain")) {
            return;
        }
        try {
            Object result = Class.forName(HOIST).getMethod("apply", ByteBuffer.class, ByteBuffer.class)
                    .invoke(null, vertex(), fragment());
            LOGGER.info("Vitrail: {} dh_terrain hoisted {}, dropped {}", pack,
                    result.getClass().getMethod("hoisted").invoke(result),
                    result.getClass().getMethod("unread").invoke(result));
        } catch (ClassNotFoundException noHoist) {
            LOGGER.info("Vitrail: {} dh_terrain compiled as it is", pack);
        } catch (InvocationTargetException refused) {
            LOGGER.info("Vitrail: {} dh_terrain left as it is: {}", pack, refused.getCause().getMessage());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("The uniform hoist cannot be called", error);
        }
    }

    private static ByteBuffer vertex() {
        List<int[]> m = head(VERTEX, V_COLOR, V_POS, IO);
        m.add(op(65, P_UVEC4, CHAIN, U, C0));
        m.add(op(61, VEC4, A, CHAIN));
        m.add(op(61, VEC4, B, IO));
        m.add(op(62, V_COLOR, A));
        m.add(op(62, V_POS, B));
        return module(m);
    }

    private static ByteBuffer fragment() {
        List<int[]> m = head(FRAGMENT, V_COLOR, IO);
        m.add(op(61, VEC4, A, V_COLOR));
        m.add(op(62, IO, A));
        return module(m);
    }

    /** Capability, memory model, entry point, names, decorations, types, variables, the entry's start. */
    private static List<int[]> head(int model, int... iface) {
        boolean vertex = model == VERTEX;
        List<int[]> m = new ArrayList<>();
        m.add(op(17, 1));
        m.add(op(14, 0, 1));
        m.add(named(15, new int[] {model, MAIN}, "main", iface));
        if (!vertex) {
            m.add(op(16, MAIN, 7));
        }
        m.add(named(5, new int[] {V_COLOR}, "vColor"));
        m.add(op(71, V_COLOR, 30, 0));
        if (vertex) {
            m.add(named(5, new int[] {V_POS}, "vPos"));
            m.add(op(71, V_POS, 30, 1));
        }
        m.add(op(71, IO, 30, 0));
        m.add(op(71, BLOCK, 2));
        m.add(op(72, BLOCK, 0, 35, 0));
        m.add(op(71, U, 34, 0));
        m.add(op(71, U, 33, 0));
        m.add(op(19, VOID));
        m.add(op(33, FN, VOID));
        m.add(op(22, FLOAT, 32));
        m.add(op(23, VEC4, FLOAT, 4));
        m.add(op(21, INT, 32, 1));
        m.add(op(43, INT, C0, 0));
        m.add(op(30, BLOCK, VEC4));
        m.add(op(32, P_BLOCK, 2, BLOCK));
        m.add(op(32, P_UVEC4, 2, VEC4));
        m.add(op(32, P_OUT, 3, VEC4));
        m.add(op(32, P_IN, 1, VEC4));
        m.add(op(59, P_BLOCK, U, 2));
        m.add(op(59, vertex ? P_OUT : P_IN, V_COLOR, vertex ? 3 : 1));
        if (vertex) {
            m.add(op(59, P_OUT, V_POS, 3));
        }
        m.add(op(59, vertex ? P_IN : P_OUT, IO, vertex ? 1 : 3));
        m.add(op(54, VOID, MAIN, 0, FN));
        m.add(op(248, LABEL));
        return m;
    }

    private static ByteBuffer module(List<int[]> insns) {
        insns.add(op(253));
        insns.add(op(56));
        int words = 5 + insns.stream().mapToInt(insn -> insn.length).sum();
        ByteBuffer out = ByteBuffer.allocate(words * 4).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x07230203).putInt(0x10000).putInt(0).putInt(BOUND).putInt(0);
        insns.forEach(insn -> {
            for (int word : insn) {
                out.putInt(word);
            }
        });
        return out.flip();
    }

    private static int[] op(int opcode, int... operands) {
        int[] insn = new int[operands.length + 1];
        insn[0] = insn.length << 16 | opcode;
        System.arraycopy(operands, 0, insn, 1, operands.length);
        return insn;
    }

    /** An instruction with a nul-ended string between its leading and trailing operands. */
    private static int[] named(int opcode, int[] before, String text, int... after) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] operands = new int[before.length + bytes.length / 4 + 1 + after.length];
        System.arraycopy(before, 0, operands, 0, before.length);
        for (int i = 0; i < bytes.length; i++) {
            operands[before.length + i / 4] |= (bytes[i] & 0xFF) << 8 * (i % 4);
        }
        System.arraycopy(after, 0, operands, operands.length - after.length, after.length);
        return op(opcode, operands);
    }
}
