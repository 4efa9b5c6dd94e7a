/*
 * Builds a small vertex and fragment pair as raw SPIR-V 1.0 words and runs UniformHoist.apply on
 * it. In the vertex stage vColor comes either from a uniform block or from a vertex input, and
 * vPos always comes from that input. The fragment stage reads vColor and, optionally, vPos. The
 * first test checks that a uniform-fed output is moved into the fragment stage and that an output
 * the fragment never reads is dropped from the interface. The second checks that pairs with
 * nothing to move, and input that is not a module, are refused. Both stages share the id constants
 * above, so the vertex and fragment declarations line up.
 */
package dev.quanovan.render.vitrail.spirv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A vertex stage that writes vColor from a uniform block and vPos from a vertex input, and a
 * fragment stage that reads vColor (and vPos when asked), written out as SPIR-V 1.0 words.
 */
class UniformHoistTest {
    // Ids shared by both stages' declarations.
    private static final int VOID = 1, FN = 2, FLOAT = 3, VEC4 = 4, INT = 5, C0 = 6, BLOCK = 7, P_BLOCK = 8,
        P_UVEC4 = 9, P_OUT = 10, P_IN = 11, U = 12, V_COLOR = 13, V_POS = 14, IO = 15, MAIN = 16, LABEL = 17,
        CHAIN = 18, A = 19, B = 20, C = 21, BOUND = 30;

    private static int[] op(int opcode, int... operands) {
        return SpirvModule.make(opcode, operands);
    }

    /**
     * Packs the UTF-8 bytes little-endian, four to a word. Allocating bytes / 4 + 1 words always
     * leaves room for at least one zero byte, which terminates the string. For example, "main" has
     * 4 bytes and takes 2 words, the second all zero, while "vColor" has 6 bytes and also takes 2
     * words.
     */
    private static int[] withString(int opcode, int[] before, String text, int... after) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] words = new int[bytes.length / 4 + 1];
        for (int i = 0; i < bytes.length; i++) words[i / 4] |= (bytes[i] & 0xFF) << (8 * (i % 4));
        int[] all = new int[before.length + words.length + after.length];
        System.arraycopy(before, 0, all, 0, before.length);
        System.arraycopy(words, 0, all, before.length, words.length);
        System.arraycopy(after, 0, all, before.length + words.length, after.length);
        return op(opcode, all);
    }

    private static ByteBuffer module(List<int[]> insns) {
        // Five header words come before the instructions, and the fourth of them is the id bound
        // BOUND. The buffer is flipped so that it reads from the start.
        int words = 5 + insns.stream().mapToInt(i -> i.length).sum();
        ByteBuffer out = ByteBuffer.allocate(words * 4).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x07230203).putInt(0x10000).putInt(0).putInt(BOUND).putInt(0);
        insns.forEach(insn -> { for (int w : insn) out.putInt(w); });
        return out.flip();
    }

    /** Capability, memory model, entry point, names and the declarations both stages share. */
    private static List<int[]> head(int model, int[] iface, boolean withPos, int ioClass) {
        List<int[]> m = new ArrayList<>();
        m.add(op(17, 1));
        m.add(op(14, 0, 1));
        m.add(withString(15, new int[] {model, MAIN}, "main", iface));
        if (model == 4) m.add(op(16, MAIN, 7));
        m.add(withString(5, new int[] {V_COLOR}, "vColor"));
        if (withPos) m.add(withString(5, new int[] {V_POS}, "vPos"));
        m.add(op(71, V_COLOR, 30, 0));
        if (withPos) m.add(op(71, V_POS, 30, 1));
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
        // The varyings use P_OUT in the vertex stage and P_IN in the fragment stage. IO takes the
        // opposite side, so the vertex stage reads it and the fragment stage writes it.
        int varyings = model == 0 ? 3 : 1;
        int varyingType = model == 0 ? P_OUT : P_IN;
        m.add(op(59, varyingType, V_COLOR, varyings));
        if (withPos) m.add(op(59, varyingType, V_POS, varyings));
        m.add(op(59, ioClass == 1 ? P_IN : P_OUT, IO, ioClass));
        m.add(op(54, VOID, MAIN, 0, FN));
        m.add(op(248, LABEL));
        return m;
    }

    /** vColor = u.color (or the vertex input), vPos = the vertex input. */
    private static ByteBuffer vertex(boolean colorFromUniform) {
        List<int[]> m = head(0, new int[] {V_COLOR, V_POS, IO}, true, 1);
        // CHAIN points into member C0 of the block variable U. A is the uniform value and B is the
        // IO value.
        m.add(op(65, P_UVEC4, CHAIN, U, C0));
        m.add(op(61, VEC4, A, CHAIN));
        m.add(op(61, VEC4, B, IO));
        m.add(op(62, V_COLOR, colorFromUniform ? A : B));
        m.add(op(62, V_POS, B));
        m.add(op(253));
        m.add(op(56));
        return module(m);
    }

    /** out = vColor, times vPos when the stage declares it. */
    private static ByteBuffer fragment(boolean readsPos) {
        List<int[]> m = head(4, readsPos ? new int[] {V_COLOR, V_POS, IO} : new int[] {V_COLOR, IO}, readsPos, 3);
        m.add(op(61, VEC4, A, V_COLOR));
        if (readsPos) {
            m.add(op(61, VEC4, B, V_POS));
            // C combines A and B, so both varyings feed the fragment output.
            m.add(op(133, VEC4, C, A, B));
        }
        m.add(op(62, IO, readsPos ? C : A));
        m.add(op(253));
        m.add(op(56));
        return module(m);
    }

    /**
     * Returns the first instruction that has the opcode and the given value at the given word
     * index, or null. For the variable instructions built in head, word 2 is the id and word 3 is
     * the storage class.
     */
    private static int[] find(SpirvModule m, int opcode, int word, int value) {
        return m.insns.stream().filter(i -> SpirvModule.opcode(i) == opcode && i[word] == value).findFirst().orElse(null);
    }

    @Test
    void aUniformOutputMovesIntoTheFragmentAndAnUnreadOneLeavesTheInterface() throws Exception {
        // vColor is fed from the uniform, so it is hoisted. The fragment declares no vPos, so vPos
        // is reported as unread.
        UniformHoist.Result result = UniformHoist.apply(vertex(true), fragment(false));
        assertEquals(List.of("vColor"), result.hoisted());
        assertEquals(List.of("vPos"), result.unread());

        SpirvModule vs = SpirvModule.parse(ByteBuffer.wrap(result.vertex()));
        assertEquals(6, find(vs, 59, 2, V_COLOR)[3], "vColor is Private in the vertex stage");
        assertEquals(6, find(vs, 59, 2, V_POS)[3], "vPos is Private in the vertex stage");
        int[] vertexEntry = find(vs, 15, 2, MAIN);
        // Entry-point operands follow the model at word 1, the entry id at word 2 and the name
        // string from word 3. The loop skips the name and checks every interface id left.
        for (int w = 3 + SpirvModule.stringWords(vertexEntry, 3); w < vertexEntry.length; w++) {
            assertTrue(vertexEntry[w] == IO, "only the vertex input stays on a 1.0 interface");
        }

        SpirvModule fs = SpirvModule.parse(ByteBuffer.wrap(result.fragment()));
        assertEquals(6, find(fs, 59, 2, V_COLOR)[3], "vColor is Private in the fragment stage");
        // indexOf matches this exact array, because find returns an element of the same list.
        int label = fs.insns.indexOf(find(fs, 248, 1, LABEL));
        // The entry now opens with the uniform read, stored to vColor before the original load.
        int[] chain = fs.insns.get(label + 1);
        assertEquals(65, SpirvModule.opcode(chain));
        assertEquals(U, chain[3]);
        int[] load = fs.insns.get(label + 2);
        assertEquals(61, SpirvModule.opcode(load));
        int[] store = fs.insns.get(label + 3);
        assertEquals(62, SpirvModule.opcode(store));
        assertEquals(V_COLOR, store[1]);
        assertEquals(load[2], store[2]);
        // chain[1] is the chain's result type. Opcode 32 is how head declares pointer types such
        // as P_BLOCK.
        assertTrue(find(fs, 32, 1, chain[1]) != null, "the chain's Uniform pointer type is declared");
    }

    @Test
    void aPairWithNothingToMoveOrThatIsNoModuleIsRefused() {
        // vertex(false) writes vColor from the vertex input, so no output is uniform-fed.
        assertThrows(UniformHoist.Refused.class, () -> UniformHoist.apply(vertex(false), fragment(true)));
        // A fragment stage without debug names still reads both varyings, by their Locations.
        SpirvModule unnamed = SpirvModule.parse(fragment(true));
        // Removes every opcode-5 instruction, which head uses for the names "vColor" and "vPos".
        unnamed.insns.removeIf(insn -> SpirvModule.opcode(insn) == 5);
        assertThrows(UniformHoist.Refused.class, () -> UniformHoist.apply(vertex(true), ByteBuffer.wrap(unnamed.bytes())));
        // Twenty arbitrary bytes with no valid header.
        ByteBuffer junk = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});
        assertThrows(UniformHoist.Refused.class, () -> UniformHoist.apply(junk, fragment(true)));
        assertFalse(UniformHoist.explain(vertex(false), fragment(true)).isEmpty());
    }
}
