package dev.quanovan.render.vitrail.spirv;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites one vertex/fragment pair. A vertex output that is written once, on every path, with a
 * value computed from uniform blocks and constants alone is recomputed at the top of the fragment
 * entry and stored to the matching fragment input; both variables become Private. An output the
 * fragment stage does not declare at all is taken off the vertex interface. A pair with nothing to
 * move is refused.
 */
public final class UniformHoist {
    /** GLSL.std.450 InterpolateAtCentroid, InterpolateAtSample, InterpolateAtOffset. */
    private static final Set<Integer> INTERPOLATE = Set.of(76, 77, 78);
    /** Location, Component, Flat, NoPerspective, Centroid, Sample. */
    private static final Set<Integer> LINK_DECORATIONS = Set.of(30, 31, 14, 13, 16, 17);

    /** Both stages re-serialised, plus the names of the outputs that moved or were dropped. */
    public record Result(byte[] vertex, byte[] fragment, List<String> hoisted, List<String> unread) {}

    /** The decision per output name, for diagnostics only. */
    static Map<String, String> explain(ByteBuffer vertex, ByteBuffer fragment) {
        var vs = new Mod(SpirvModule.parse(vertex), 0);
        var fs = new Mod(SpirvModule.parse(fragment), 4);
        var run = new Run(vs, fs);
        // A non-null map turns on recording in why(); apply leaves it null.
        run.reasons = new LinkedHashMap<>();
        // A refusal of the whole pair is recorded under "(pair)", next to the per-output reasons.
        try { run.run(); } catch (Refused refused) { run.reasons.put("(pair)", refused.getMessage()); }
        return run.reasons;
    }

    public static final class Refused extends Exception {
        /**
         * No stack trace is recorded, since a refusal carries only its message.
         */
        Refused(String why) { super(why, null, false, false); }
    }

    private UniformHoist() {}

    public static Result apply(ByteBuffer vertex, ByteBuffer fragment) throws Refused {
        Mod vs, fs;
        try {
            vs = new Mod(SpirvModule.parse(vertex), 0);     // Vertex execution model
            fs = new Mod(SpirvModule.parse(fragment), 4);   // Fragment execution model
        } catch (IllegalArgumentException e) {
            // Parse errors and the entry-point checks of Mod both surface as Refused.
            throw new Refused(e.getMessage());
        }
        return new Run(vs, fs).run();
    }

    /** Indexed view of a stage: definitions, decorations, functions and blocks. */
    private static final class Mod {
        final SpirvModule m;
        final Map<Integer, int[]> defs;              // result id -> its defining instruction
        final Map<Integer, String> names;            // OpName, kept for the cross-stage join
        final Map<Integer, List<int[]>> decorations = new HashMap<>();
        final Map<Integer, List<int[]>> memberDecorations = new HashMap<>();
        final Map<Integer, Fn> functions = new LinkedHashMap<>();
        final Map<int[], Fn> owner = new IdentityHashMap<>();        // instruction -> containing fn
        final Map<int[], Integer> blockOf = new IdentityHashMap<>(); // instruction -> block label
        final Map<int[], Integer> position = new IdentityHashMap<>();// instruction -> module index
        final Map<Integer, List<int[]>> storesTo = new HashMap<>();
        final int[] entryPoint;
        final int entry;
        final int glslStd;

        Mod(SpirvModule m, int model) {
            this.m = m;
            this.defs = m.definitions();
            this.names = m.names();
            int[] ep = null;
            int glsl = -1;
            Fn current = null;
            int block = -1;
            for (int i = 0; i < m.insns.size(); i++) {
                int[] insn = m.insns.get(i);
                int op = SpirvModule.opcode(insn);
                // The module index orders two instructions within the same block.
                position.put(insn, i);
                switch (op) {
                    case 11 -> {   // OpExtInstImport
                        if (SpirvModule.string(insn, 2).equals("GLSL.std.450")) {
                            glsl = insn[1];
                        }
                    }
                    case 15 -> {   // OpEntryPoint
                        if (insn[1] == model) {
                            // The rewrite targets a single entry function of the stage.
                            if (ep != null) throw new IllegalArgumentException("Several entry points");
                            ep = insn;
                        }
                    }
                    case 71 ->     // OpDecorate
                        decorations.computeIfAbsent(insn[1], k -> new ArrayList<>()).add(insn);
                    case 72 ->     // OpMemberDecorate
                        memberDecorations.computeIfAbsent(insn[1], k -> new ArrayList<>()).add(insn);
                    default -> { }
                }
                // OpFunction is handled before the null check, so it is part of the body, as
                // OpFunctionEnd is. It and the parameters sit in block −1 until the first OpLabel.
                if (op == 54) {    // OpFunction
                    current = new Fn(insn[2], i);
                    functions.put(insn[2], current);
                    block = -1;
                }
                if (current == null) continue;
                if (op == 248) {   // OpLabel
                    block = insn[1];
                    if (current.firstBlock < 0) current.firstBlock = block;
                }
                current.body.add(insn);
                owner.put(insn, current);
                blockOf.put(insn, block);
                // Keyed by the pointer operand, so only direct stores count. A store through an
                // access chain is keyed by the chain, which is why callers also require chains on
                // a variable to be only loaded.
                if (op == 62) storesTo.computeIfAbsent(insn[1], k -> new ArrayList<>()).add(insn);   // OpStore
                if (op == 56) current = null;   // OpFunctionEnd
            }
            if (ep == null) throw new IllegalArgumentException("No entry point of the expected stage");
            this.entryPoint = ep;
            this.entry = ep[2];
            this.glslStd = glsl;
        }

        List<int[]> decorationsOf(int id) { return decorations.getOrDefault(id, List.of()); }

        int decoration(int id, int dec) {
            // Returns the first literal, 0 for a decoration without one such as Block, and −1 when
            // absent, so ">= 0" means present.
            for (int[] d : decorationsOf(id)) if (d[2] == dec) return d.length > 3 ? d[3] : 0;
            return -1;
        }

        /** A module-scope Uniform variable whose pointee type is decorated Block. */
        boolean isUniformBlockVar(int id) {
            int[] def = defs.get(id);
            // Opcode 59 is OpVariable and storage class 2 is Uniform. An owner would make it
            // Function-scope.
            if (def == null || SpirvModule.opcode(def) != 59
                    || def[3] != 2 || owner.containsKey(def)) return false;
            int[] ptr = defs.get(def[1]);
            // Opcode 32 is OpTypePointer, its word 3 is the pointee, and decoration 2 is Block.
            return ptr != null && SpirvModule.opcode(ptr) == 32
                    && decoration(ptr[3], 2) >= 0;
        }

        /** Every instruction that references [id], names and decorations left out. */
        List<int[]> uses(int id) {
            var out = new ArrayList<int[]>();
            for (int[] insn : m.insns) {
                int op = SpirvModule.opcode(insn);
                if (op == 5 || op == 6 || op == 71 || op == 72) continue;
                int[] words = SpirvModule.idWords(insn);
                boolean used = false;
                // Without a known id layout, every word but the result counts, literals included.
                // A literal equal to [id] then counts as a use, which can only cause more
                // refusals.
                if (words == null) {
                    for (int w = 1; w < insn.length && !used; w++)
                        used = insn[w] == id && w != SpirvModule.resultWord(SpirvModule.opcode(insn));
                } else {
                    for (int w : words) if (insn[w] == id) used = true;
                }
                if (used) out.add(insn);
            }
            return out;
        }
    }

    private static final class Fn {
        final int id;
        final int start;
        final List<int[]> body = new ArrayList<>();
        int firstBlock = -1;
        private Map<Integer, int[]> successors;
        private Set<Integer> exits;

        Fn(int id, int start) { this.id = id; this.start = start; }

        /** True when every path from the entry to a return crosses [label] exactly once.
         *  A store under a branch, inside a loop, or after an early return belongs to none. */
        boolean onEveryPath(Integer label) {
            if (label == null || label < 0 || !graph()) return false;
            if (!successors.containsKey(label)) return false;
            // A block on a cycle may run more than once.
            if (reaches(successors.get(label), label, -1)) return false;
            if (label == firstBlock) return true;
            // No return may be reachable from the entry without passing through [label].
            for (int exit : exits)
                if (reaches(new int[] { firstBlock }, exit, label)) return false;
            return true;
        }

        /** Dominance without the dominator tree: [target] is unreachable from the entry once
         *  [blocker] is removed. */
        boolean dominates(int blocker, int target) {
            if (!graph() || !successors.containsKey(blocker) || !successors.containsKey(target)) return false;
            // Every block is dominated by itself and by the entry block. A target the entry cannot
            // reach counts as dominated.
            return blocker == target || blocker == firstBlock || !reaches(new int[] { firstBlock }, target, blocker);
        }

        /** True when [block] lies on a cycle, or when the control flow cannot be read. */
        boolean onCycle(int block) {
            return !graph() || !successors.containsKey(block) || reaches(successors.get(block), block, -1);
        }

        /** The merge and the conditional branch of the selection a header block opens, or null
         *  if it is not one. */
        int[][] selectionHeaderOf(int label) {
            int[] merge = null, branch = null;
            int block = -1;
            for (int[] insn : body) {
                if (SpirvModule.opcode(insn) == 248) block = insn[1];                       // OpLabel
                else if (block == label && SpirvModule.opcode(insn) == 247)                 // OpSelectionMerge
                    merge = insn;
                else if (block == label && SpirvModule.opcode(insn) == 250)                 // OpBranchConditional
                    branch = insn;
            }
            return merge == null || branch == null ? null : new int[][] { merge, branch };
        }

        /** The block [label] falls into when it ends in an unconditional branch, else −1. */
        int branchTarget(int label) {
            if (!graph()) return -1;
            int[] next = successors.get(label);
            if (next == null || next.length != 1) return -1;
            int block = -1;
            for (int[] insn : body) {
                if (SpirvModule.opcode(insn) == 248) block = insn[1];                       // OpLabel
                else if (block == label && SpirvModule.opcode(insn) == 249)                 // OpBranch
                    return insn[1];
            }
            return -1;
        }

        List<Integer> labels() {
            var out = new ArrayList<Integer>();
            for (int[] insn : body)
                if (SpirvModule.opcode(insn) == 248) out.add(insn[1]);
            return out;
        }

        /**
         * A breadth-first search that never enters [avoid]. Ids are positive, so −1 avoids
         * nothing.
         */
        private boolean reaches(int[] from, int target, int avoid) {
            var queue = new ArrayDeque<Integer>();
            var seen = new HashSet<Integer>();
            for (int f : from) if (f != avoid && seen.add(f)) queue.add(f);
            while (!queue.isEmpty()) {
                int b = queue.poll();
                if (b == target) return true;
                int[] next = successors.get(b);
                if (next == null) continue;
                for (int n : next) if (n != avoid && seen.add(n)) queue.add(n);
            }
            return false;
        }

        /** Static control flow, or refusal: plain and conditional branches and returns are read
         *  exactly; kill, unreachable, switch and terminate-invocation make the graph unknowable,
         *  and a value that cannot be proven to be written everywhere does not move. */
        private boolean graph() {
            // Memoised: a non-null map means the graph was built, and exits stays null after a
            // refusal.
            if (successors != null) return exits != null;
            successors = new HashMap<>();
            var ends = new HashSet<Integer>();
            int block = -1;
            for (int[] insn : body) {
                int op = SpirvModule.opcode(insn);
                if (op == 248) { block = insn[1]; continue; }
                switch (op) {
                    // OpLoopMerge and OpSelectionMerge add no edges. Back edges come from the
                    // branches themselves.
                    case 249 -> successors.put(block, new int[] { insn[1] });                  // OpBranch
                    case 250 -> successors.put(block, new int[] { insn[2], insn[3] });         // OpBranchConditional
                    case 253, 254 -> {                                                         // OpReturn, OpReturnValue
                        successors.put(block, new int[0]);
                        ends.add(block);
                    }
                    case 251, 252, 255, 4416 -> { return false; }   // OpSwitch, OpKill, OpUnreachable, OpTerminateInvocation
                    default -> { }
                }
            }
            exits = ends;
            return true;
        }
    }

    /**
     * A single store has cond and other at −1. A two-arm store means cond ? value : other and is
     * rebuilt as an OpSelect.
     */
    private record Stored(int value, Fn fn, int cond, int other) {
        Stored(int value, Fn fn) { this(value, fn, -1, -1); }
    }

    private static int[] withoutInterface(int[] ep, Set<Integer> drop) {
        // OpEntryPoint holds the execution model in word 1 and the entry function in word 2, then
        // the name string, then the interface ids. The header and name are kept whole.
        int nameWords = SpirvModule.stringWords(ep, 3);
        var words = new ArrayList<Integer>();
        for (int w = 1; w < 3 + nameWords; w++) words.add(ep[w]);
        for (int w = 3 + nameWords; w < ep.length; w++) if (!drop.contains(ep[w])) words.add(ep[w]);
        int[] ops = words.stream().mapToInt(Integer::intValue).toArray();
        return SpirvModule.make(15, ops);
    }

    /** Analysis and rewriting of one vertex/fragment pair. */
    private static final class Run {
        final Mod vs, fs;
        final Map<String, Boolean> derivedMemo = new HashMap<>();
        final Map<Integer, Boolean> pureMemo = new HashMap<>();
        final Set<String> inProgress = new HashSet<>();
        Map<String, String> reasons;
        private void why(String name, String reason) { if (reasons != null) reasons.put(name, reason); }

        Run(Mod vs, Mod fs) { this.vs = vs; this.fs = fs; }

        Result run() throws Refused {
            var hoist = new ArrayList<Integer>();     // vertex Output variables, original ids
            var unread = new ArrayList<Integer>();    // same, but no fragment input at all
            var partner = new HashMap<Integer, Integer>(); // vertex Output -> fragment Input
            var values = new HashMap<Integer, Stored>();
            for (int[] insn : vs.m.insns) {
                // Module-scope Output variables with a Location and no BuiltIn
                if (SpirvModule.opcode(insn) != 59
                        || insn[3] != 3 || vs.owner.containsKey(insn)) continue;
                int x = insn[2];
                if (vs.decoration(x, 30) < 0
                        || vs.decoration(x, 11) >= 0) continue;
                String name = vs.names.get(x);
                // Outputs pair with fragment inputs by OpName, so an unnamed output cannot be
                // matched.
                if (name == null || name.isEmpty()) continue;
                // This is checked before the pairing, so an unread output must also have exactly
                // one store.
                Stored stored = singleStoredOutput(x);
                if (stored == null) { why(name, "not written by exactly one straight-line store"); continue; }
                Integer y = fragmentInput(name, pointee(vs, insn[1]));
                if (y == null) {
                    // No usable fragment input. When the fragment declares neither the name nor
                    // the Location at all, the output is only taken off the vertex interface.
                    if (fragmentDeclares(name, vs.decoration(x, 30))) { why(name, "fragment input differs or is used other than by loads"); continue; }
                    unread.add(x);
                    why(name, "unread");
                    continue;
                }
                // Only a paired output needs a derived value. An unread one is dropped from the
                // interface whatever it holds.
                if (!storedDerived(stored)) { why(name, "value depends on more than uniforms"); continue; }
                why(name, "hoisted");
                hoist.add(x);
                partner.put(x, y);
                values.put(x, stored);
            }
            if (hoist.isEmpty() && unread.isEmpty())
                throw new Refused("no vertex output depends only on uniforms");

            var copier = new Copier(this);
            var fsValue = new LinkedHashMap<Integer, Integer>(); // fragment Input -> fragment value
            // All values are copied first and the stores to the demoted inputs appended after
            // them, so every stored value is defined by earlier entry code.
            for (int x : hoist) fsValue.put(partner.get(x), copier.copyStored(values.get(x)));
            for (var e : fsValue.entrySet())
                copier.entryCode.add(SpirvModule.make(62, e.getKey(), e.getValue()));

            var hoistedNames = new ArrayList<String>();
            for (int x : hoist) hoistedNames.add(vs.names.get(x));
            var unreadNames = new ArrayList<String>();
            for (int x : unread) unreadNames.add(vs.names.get(x));
            var demote = new ArrayList<>(hoist);
            demote.addAll(unread);
            // The vertex stage keeps its stores, and the demoted outputs just become Private.
            byte[] vertexOut = demote(vs, demote, List.of(), List.of(), null, List.of(), List.of()).bytes();
            // With only unread outputs the fragment stage is returned as parsed.
            byte[] fragmentOut = hoist.isEmpty() ? fs.m.bytes()
                : demote(fs, new ArrayList<>(fsValue.keySet()), copier.newGlobals,
                         copier.newDecorations, copier, copier.entryVars, copier.newFunctions).bytes();
            return new Result(vertexOut, fragmentOut, hoistedNames, unreadNames);
        }

        // ── Vertex: the analysis ──────────────────────────────────────────────────────────────

        /** The one store that defines the output, provided the variable is otherwise only
         *  loaded, named by an entry point, or reached through access chains that are only
         *  loaded, and the store runs exactly once. */
        private Stored singleStoredOutput(int x) {
            List<int[]> stores = vs.storesTo.getOrDefault(x, List.of());
            if (stores.size() != 1) return null;
            int[] store = stores.getFirst();
            for (int[] use : vs.uses(x)) {
                int op = SpirvModule.opcode(use);
                if (use == store) continue;
                if (op == 15) continue;                                     // the interface mention
                if (op == 61 && use[3] == x) continue;                      // OpLoad
                // 65 OpAccessChain, 66 OpInBoundsAccessChain. A chain used other than by loads
                // could write the output a second time.
                if ((op == 65 || op == 66) && use[3] == x && onlyLoaded(vs, use[2])) continue;   // access chains
                return null;
            }
            Fn fn = vs.owner.get(store);
            if (!straightLine(vs, fn, store)) return null;
            // OpStore holds the pointer in word 1 and the stored object in word 2.
            return new Stored(store[2], fn);
        }

        /** The store runs exactly once: on every path of the entry function, or on every path
         *  of a function called exactly once, from the entry function, on every path of it. */
        private boolean straightLine(Mod mod, Fn fn, int[] store) {
            if (fn == null || !fn.onEveryPath(mod.blockOf.get(store))) return false;
            if (fn.id == mod.entry) return true;
            // Leaving this labelled block by break means refusal. Only one level of call is
            // accepted.
            pair:
            {
                var calls = new ArrayList<int[]>();
                for (int[] use : mod.uses(fn.id)) {
                    if (SpirvModule.opcode(use) == 57 && use[3] == fn.id) calls.add(use);   // OpFunctionCall
                    else if (SpirvModule.opcode(use) != 15) break pair;
                }
                if (calls.size() != 1) break pair;
                int[] call = calls.getFirst();
                Fn caller = mod.owner.get(call);
                if (caller == null || caller.id != mod.entry) break pair;
                // The call must lie on every path of the entry, or the store could run zero times.
                return caller.onEveryPath(mod.blockOf.get(call));
            }
            return false;
        }

        // ── The pairing ───────────────────────────────────────────────────────────────────────

        /** The fragment Input of the same name and type, if it is only loaded, directly or
         *  through access chains that are only loaded. */
        private Integer fragmentInput(String name, String typeKey) {
            for (int[] insn : fs.m.insns) {
                if (SpirvModule.opcode(insn) != 59
                        || insn[3] != 1 || fs.owner.containsKey(insn)) continue;
                int y = insn[2];
                if (!name.equals(fs.names.get(y))) continue;
                // The first fragment Input of this name decides. A different type or a BuiltIn
                // refuses instead of searching on, and run() then reports the name as declared.
                if (!typeKey.equals(pointee(fs, insn[1]))) return null;
                if (fs.decoration(y, 11) >= 0) return null;
                // After the rewrite the input is a Private written once at the top of the entry.
                // Any use other than a load, direct or through a chain, refuses.
                for (int[] use : fs.uses(y)) {
                    int op = SpirvModule.opcode(use);
                    if (op == 61 && use[3] == y) continue;
                    if (op == 15) continue;
                    if ((op == 65 || op == 66) && use[3] == y && onlyLoaded(fs, use[2])) continue;
                    return null;
                }
                return y;
            }
            return null;
        }

        /** Whether the fragment declares an Input variable of this name, or at this Location (a
         *  module without debug names still reads the varying there), at all. */
        private boolean fragmentDeclares(String name, int location) {
            for (var e : fs.names.entrySet()) {
                if (!name.equals(e.getValue())) continue;
                int[] def = fs.defs.get(e.getKey());
                if (def != null && SpirvModule.opcode(def) == 59 && def[3] == 1) return true;
            }
            for (int[] insn : fs.m.insns)
                if (SpirvModule.opcode(insn) == 59 && insn[3] == 1 && fs.decoration(insn[2], 30) == location) return true;
            return false;
        }

        private static boolean onlyLoaded(Mod mod, int pointer) {
            for (int[] use : mod.uses(pointer))
                if (SpirvModule.opcode(use) != 61 || use[3] != pointer) return false;
            return true;
        }

        private static String pointee(Mod mod, int pointerType) {
            int[] ptr = mod.defs.get(pointerType);
            return ptr != null && SpirvModule.opcode(ptr) == 32
                    ? typeKey(mod, ptr[3]) : "?";
        }

        // ── Derivation: does a value depend on uniforms and constants only ────────────────────

        boolean derived(int id, Fn fn) {
            // The key includes the function, since a value defined outside [fn] is refused even
            // where it is derived.
            String key = fn.id + ":" + id;
            Boolean memo = derivedMemo.get(key);
            if (memo != null) return memo;
            // Values met while the cycle is open memoise false, and only the outer call stores its
            // own answer.
            if (!inProgress.add(key)) return false;   // a cycle: refuse
            boolean result = derivedUncached(id, fn);
            inProgress.remove(key);
            derivedMemo.put(key, result);
            return result;
        }

        private boolean derivedUncached(int id, Fn fn) {
            int[] def = vs.defs.get(id);
            if (def == null) return false;
            int op = SpirvModule.opcode(def);
            if (isConstant(op)) return true;
            if (vs.owner.get(def) != fn) return false;   // defined outside this function
            if (op == 61) return pointerDerived(def[3], fn, def);     // OpLoad
            if (op == 57) return callDerived(def, fn);                // OpFunctionCall
            if (op == 12) {                                           // OpExtInst
                // Word 3 is the instruction set, word 4 the instruction, and operands start at
                // word 5. Without a GLSL.std.450 import glslStd stays −1, which matches no set.
                // Interpolation reads a fragment input.
                if (def[3] != vs.glslStd || INTERPOLATE.contains(def[4])) return false;
                for (int w = 5; w < def.length; w++) if (!derived(def[w], fn)) return false;
                return true;
            }
            if (!valueOp(op)) return false;
            int[] words = SpirvModule.idWords(def);
            if (words == null) return false;
            // Word 1 is the result type, not a value.
            for (int w : words) if (w != 1 && !derived(def[w], fn)) return false;
            return true;
        }

        /** OpConstant, OpConstantComposite, OpConstantTrue, OpConstantFalse, OpConstantNull. */
        private static boolean isConstant(int op) {
            return op == 43 || op == 44
                || op == 41 || op == 42
                || op == 46;
        }

        /** The pure set, plus OpCompositeConstruct, OpCompositeExtract, OpCompositeInsert,
         *  OpVectorShuffle, OpCopyObject, OpTranspose and OpSelect. */
        private static boolean valueOp(int op) {
            return SpirvModule.PURE_OPS.contains(op)
                || op == 80 || op == 81
                || op == 82 || op == 79
                || op == 83 || op == 84
                || op == 169;
        }

        /** A load through an access chain into a uniform block with constant indices, or from a
         *  Private or Function variable whose stored value is itself derived. */
        private boolean pointerDerived(int ptr, Fn fn, int[] load) {
            int[] def = vs.defs.get(ptr);
            if (def == null) return false;
            int op = SpirvModule.opcode(def);
            if (op == 65 || op == 66) {
                // The chain must start at a uniform block variable, not at another chain.
                if (!vs.isUniformBlockVar(def[3])) return false;
                for (int w = 4; w < def.length; w++) {
                    int[] index = vs.defs.get(def[w]);
                    // Every index must be an OpConstant. Each invocation then reads the same
                    // member, and the chain can be rebuilt in the fragment with mapped constants.
                    if (index == null || SpirvModule.opcode(index) != 43) return false;
                }
                return true;
            }
            if (op != 59) return false;
            // Storage class 6 is Private and 7 is Function. Any other class refuses.
            Stored stored = switch (def[3]) {
                case 6 -> privateValue(ptr);              // Private
                case 7 -> localValue(ptr, fn, load);      // Function
                default -> null;
            };
            return storedDerived(stored);
        }

        /** The single store to a module-scope Private without initialiser, if it runs exactly
         *  once and the variable is otherwise only loaded. */
        private Stored privateValue(int var) {
            int[] def = vs.defs.get(var);
            // A fifth word is an initialiser, which a load before the store would read. An owned
            // variable is Function-scope, not a module Private.
            if (def.length > 4 || vs.owner.containsKey(def)) return null;
            List<int[]> stores = vs.storesTo.getOrDefault(var, List.of());
            if (stores.size() != 1) return null;
            int[] store = stores.getFirst();
            // Access chains on the Private refuse as well, since stores through them are not
            // counted.
            for (int[] use : vs.uses(var)) {
                int op = SpirvModule.opcode(use);
                if (use == store) continue;
                if (op == 15) continue;
                if (op == 61 && use[3] == var) continue;
                return null;
            }
            Fn fn = vs.owner.get(store);
            return straightLine(vs, fn, store) ? new Stored(store[2], fn) : null;
        }

        /** Whether the stored value, and for a two-arm store its condition and other value,
         *  derive from uniforms and constants only. */
        boolean storedDerived(Stored stored) {
            if (stored == null || !derived(stored.value(), stored.fn())) return false;
            return stored.cond() < 0
                || derived(stored.cond(), stored.fn()) && derived(stored.other(), stored.fn());
        }

        /** The value a function-local variable holds at [at]: one store before it, or two
         *  stores in the arms of a selection that does nothing else, which come back as an
         *  OpSelect. */
        Stored localValue(int var, Fn fn, int[] at) {
            int[] def = vs.defs.get(var);
            if (def == null || vs.owner.get(def) != fn || def.length > 4) return null;
            List<int[]> stores = vs.storesTo.getOrDefault(var, List.of());
            // Besides its stores, the variable may only be loaded or passed to pure functions.
            for (int[] use : vs.uses(var)) {
                int op = SpirvModule.opcode(use);
                if (stores.contains(use)) continue;
                if (op == 61 && use[3] == var) continue;
                // A pure callee cannot store through a parameter, because ownLocal accepts only
                // its own OpVariable, so such a call leaves the variable's value unchanged.
                if (op == 57 && pure(use[3])) continue;
                return null;
            }
            int atBlock = vs.blockOf.get(at);
            if (stores.size() == 1) {
                int[] store = stores.getFirst();
                int storeBlock = vs.blockOf.get(store);
                // A store on a cycle may run several times.
                if (vs.owner.get(store) != fn || fn.onCycle(storeBlock)) return null;
                // Within one block, module order decides. Across blocks, the store's block must
                // dominate the block of the read.
                boolean before = storeBlock == atBlock
                    ? vs.position.get(store) < vs.position.get(at) : fn.dominates(storeBlock, atBlock);
                return before ? new Stored(store[2], fn) : null;
            }
            if (stores.size() != 2) return null;
            int armA = vs.blockOf.get(stores.get(0)), armB = vs.blockOf.get(stores.get(1));
            for (int header : fn.labels()) {
                int[][] sel = fn.selectionHeaderOf(header);
                if (sel == null) continue;
                int merge = sel[0][1];
                int[] branch = sel[1];
                int yes = branch[2], no = branch[3];
                boolean aYes = armA == yes && armB == no;
                // The header must branch to exactly the two store blocks. A header that matches
                // but fails a check below refuses outright, and no other header is tried.
                if (!aYes && !(armA == no && armB == yes)) continue;
                // Both arms branch straight to the merge, which is outside any loop and comes
                // before the read.
                if (fn.branchTarget(yes) != merge || fn.branchTarget(no) != merge) return null;
                if (fn.onCycle(merge) || merge != atBlock && !fn.dominates(merge, atBlock)) return null;
                // Before SPIR-V 1.4 OpSelect cannot select composites; only scalars are taken when
                // either stage is older, as the select is copied into the fragment module.
                if (Math.min(vs.m.version, fs.m.version) < 0x10400 && !scalar(vs, SpirvModule.resultType(vs.defs.get(stores.get(0)[2]))))
                    return null;
                int[] yesStore = aYes ? stores.get(0) : stores.get(1);
                int[] noStore = aYes ? stores.get(1) : stores.get(0);
                // branch[1] is the condition, and the true arm's value becomes the first OpSelect
                // object.
                return new Stored(yesStore[2], fn, branch[1], noStore[2]);
            }
            return null;
        }

        /** OpTypeFloat, OpTypeInt or OpTypeBool. */
        private static boolean scalar(Mod mod, int type) {
            int[] def = mod.defs.get(type);
            return def != null && (SpirvModule.opcode(def) == 22
                || SpirvModule.opcode(def) == 21
                || SpirvModule.opcode(def) == 20);
        }

        /** A call to a pure function whose arguments are derived; a Function variable argument
         *  counts by the value stored to it before the call. */
        private boolean callDerived(int[] call, Fn fn) {
            if (!pure(call[3])) return false;
            for (int w = 4; w < call.length; w++) {
                int arg = call[w];
                int[] def = vs.defs.get(arg);
                if (def != null && SpirvModule.opcode(def) == 59) {
                    if (def[3] != 7) return false;   // only Function variables
                    if (!storedDerived(localValue(arg, fn, call))) return false;
                } else if (!derived(arg, fn)) return false;
            }
            return true;
        }

        /** A function is pure when it touches nothing but its own variables, uniform blocks and
         *  derived Privates, and calls only pure functions. */
        boolean pure(int fnId) {
            Boolean memo = pureMemo.get(fnId);
            if (memo != null) return memo;
            // Marked false before the body is read, so a recursive call sees false and the
            // recursion ends.
            pureMemo.put(fnId, false);   // recursion: refuse
            Fn fn = vs.functions.get(fnId);
            boolean result = fn != null && pureBody(fn);
            pureMemo.put(fnId, result);
            return result;
        }

        private boolean pureBody(Fn fn) {
            // Parameters and local variables. Chain results join below in body order, so a chain
            // is recorded before the loads that use it.
            var own = new HashSet<Integer>();
            for (int[] insn : fn.body) {
                int op = SpirvModule.opcode(insn);
                if (op == 55 || op == 59)   // OpFunctionParameter, OpVariable
                    own.add(insn[2]);
            }
            for (int[] insn : fn.body) {
                int op = SpirvModule.opcode(insn);
                switch (op) {
                    // OpLine, OpFunction, OpFunctionParameter, OpFunctionEnd, OpPhi, OpLoopMerge,
                    // OpSelectionMerge, OpLabel, OpBranch, OpBranchConditional, OpReturn,
                    // OpReturnValue, OpNoLine
                    case 8, 54, 55, 56, 245, 246, 247, 248, 249, 250, 253, 254, 317 -> { }
                    case 12 -> {
                        if (insn[3] != vs.glslStd || INTERPOLATE.contains(insn[4])) return false;
                    }
                    case 57 -> {
                        if (!pure(insn[3])) return false;
                        for (int w = 4; w < insn.length; w++) {
                            int[] def = vs.defs.get(insn[w]);
                            // A pointer argument must belong to this function, so a callee never
                            // receives a module-scope pointer.
                            boolean pointer = def != null && (SpirvModule.opcode(def) == 59
                                || SpirvModule.opcode(def) == 65
                                || SpirvModule.opcode(def) == 66
                                || SpirvModule.opcode(def) == 55
                                    && isPointerType(vs, def[1]));
                            if (pointer && !own.contains(insn[w])) return false;
                        }
                    }
                    case 59 -> {
                        if (insn[3] != 7) return false;   // only Function variables
                    }
                    case 61 -> {
                        if (!ownOrUniform(insn[3], own) && !derivedPrivate(insn[3])) return false;
                    }
                    case 62 -> {
                        // Stores may target only this function's own variables or chains on them,
                        // never a parameter.
                        if (!ownLocal(insn[1], own, fn)) return false;
                    }
                    case 65, 66 -> {
                        if (!own.contains(insn[3]) && !vs.isUniformBlockVar(insn[3])) return false;
                        own.add(insn[2]);
                    }
                    default -> {
                        if (!valueOp(op)) return false;
                    }
                }
                // Copying remaps ids, so every instruction needs a readable id layout. Line
                // markers are the exception and are dropped when copied.
                if (SpirvModule.idWords(insn) == null && op != 8 && op != 317) return false;
            }
            return true;
        }

        /** A load from a module-scope Private whose single stored value is derived. */
        private boolean derivedPrivate(int ptr) {
            int[] def = vs.defs.get(ptr);
            return def != null && SpirvModule.opcode(def) == 59
                && def[3] == 6 && !vs.owner.containsKey(def)
                && storedDerived(privateValue(ptr));
        }

        private boolean ownOrUniform(int ptr, Set<Integer> own) {
            if (own.contains(ptr)) return true;
            int[] def = vs.defs.get(ptr);
            return def != null && (SpirvModule.opcode(def) == 65
                || SpirvModule.opcode(def) == 66)
                && vs.isUniformBlockVar(def[3]);
        }

        private boolean ownLocal(int ptr, Set<Integer> own, Fn fn) {
            int[] def = vs.defs.get(ptr);
            if (def == null || vs.owner.get(def) != fn) return false;
            if (SpirvModule.opcode(def) == 59) return true;
            if (SpirvModule.opcode(def) == 65
                || SpirvModule.opcode(def) == 66)
                return ownLocal(def[3], own, fn);
            return false;
        }

        private static boolean isPointerType(Mod mod, int type) {
            int[] def = mod.defs.get(type);
            return def != null && SpirvModule.opcode(def) == 32;
        }

        // ── Rewriting: interface variables become Private, copied code goes into the entry ───

        private SpirvModule demote(Mod mod, List<Integer> vars, List<int[]> newGlobals,
                List<int[]> newDecorations, Copier copier, List<int[]> entryVars,
                List<int[]> newFunctions) throws Refused {
            SpirvModule m = mod.m;
            var demoted = new HashMap<Integer, Integer>();
            var globals = new ArrayList<>(newGlobals);
            // The fragment shares the copier's index, so a pointer type is created at most once,
            // whether the copier or the demotion needs it. The vertex stage builds its own index.
            TypeIndex types = copier != null ? copier.fsTypes : new TypeIndex(mod);
            var demotedSet = new HashSet<>(vars);
            var chainTypes = new HashMap<Integer, Integer>(); // chain result type -> Private pointer type
            var moved = new ArrayList<int[]>();
            for (int var : vars) {
                int[] def = mod.defs.get(var);
                int[] ptr = mod.defs.get(def[1]);
                int privatePtr = types.pointer(6, ptr[3], globals, m);
                // The Private keeps the original id, so every load, store and access chain naming
                // it stays valid without remapping. It has no initialiser: the vertex keeps its
                // single store, and the fragment gets its store at the top of the entry.
                moved.add(SpirvModule.make(59, privatePtr, var, 6));
            }
            // Access chains into a demoted variable still have an Output or Input pointer result
            // type. Each gets a Private pointer with the same pointee, swapped in below only where
            // the chain's base is demoted.
            for (int[] insn : m.insns) {
                int op = SpirvModule.opcode(insn);
                if (op != 65 && op != 66) continue;
                if (!demotedSet.contains(insn[3])) continue;
                int[] ptr = mod.defs.get(insn[1]);
                chainTypes.put(insn[1], types.pointer(6, ptr[3], globals, m));
            }
            // From SPIR-V 1.4 the entry point interface must list every module-scope variable the
            // entry uses, Private ones included, so demoted variables stay listed and copied
            // Privates are added. Before 1.4 it lists only Input and Output, so demoted variables
            // come off and nothing is added.
            boolean listPrivate = m.version >= 0x10400;  // SPIR-V 1.4
            // New globals go right before the first OpFunction.
            int firstFunction = -1;
            for (int i = 0; i < m.insns.size(); i++)
                if (SpirvModule.opcode(m.insns.get(i)) == 54) { firstFunction = i; break; }
            if (firstFunction < 0) throw new Refused("module without functions");
            int lastDecoration = -1;
            for (int i = 0; i < firstFunction; i++) {
                int op = SpirvModule.opcode(m.insns.get(i));
                // OpDecorate, OpMemberDecorate, OpDecorateId, OpGroupDecorate,
                // OpGroupMemberDecorate, OpDecorateString
                if (op == 71 || op == 72
                        || op == 332 || op == 74
                        || op == 75 || op == 5632)
                    lastDecoration = i;
            }
            // Without an annotation section there is no known place for copied decorations, so the
            // pair is refused.
            if (lastDecoration < 0 && !newDecorations.isEmpty())
                throw new Refused("no decoration section");

            var out = new ArrayList<int[]>(m.insns.size() + globals.size() + 64);
            Fn entry = mod.functions.get(mod.entry);
            boolean inEntry = false, entryCodePlaced = false;
            for (int i = 0; i < m.insns.size(); i++) {
                int[] insn = m.insns.get(i);
                int op = SpirvModule.opcode(insn);
                // Types come before the moved variables that reference them, and all of it
                // precedes the first function, as module-scope declarations must.
                if (i == firstFunction) {
                    out.addAll(globals);
                    out.addAll(moved);
                }
                if (op == 59 && demotedSet.contains(insn[2]) && !mod.owner.containsKey(insn)) {
                    continue;   // re-emitted as Private with the new globals
                }
                // Location, Component and the interpolation decorations belong to interface
                // variables only and are dropped with the demotion. Other decorations on the
                // variable stay.
                if (op == 71 && demotedSet.contains(insn[1])
                        && LINK_DECORATIONS.contains(insn[2])) {
                    if (i == lastDecoration) out.addAll(newDecorations);
                    continue;
                }
                if (op == 15 && insn == mod.entryPoint && !listPrivate) {
                    out.add(withoutInterface(insn, demotedSet));
                } else if (op == 15 && insn == mod.entryPoint
                        && copier != null && !copier.extraInterface.isEmpty()) {
                    int[] longer = Arrays.copyOf(insn, insn.length + copier.extraInterface.size());
                    for (int k = 0; k < copier.extraInterface.size(); k++)
                        longer[insn.length + k] = copier.extraInterface.get(k);
                    longer[0] = longer.length << 16 | 15;
                    out.add(longer);
                } else if ((op == 65 || op == 66)
                        && chainTypes.containsKey(insn[1]) && demotedSet.contains(insn[3])) {
                    int[] copy = insn.clone();
                    copy[1] = chainTypes.get(insn[1]);
                    out.add(copy);
                } else out.add(insn);
                if (i == lastDecoration) out.addAll(newDecorations);
                if (op == 54 && insn[2] == mod.entry) inEntry = true;
                // Function variables must open the entry's first block, so the added code goes
                // after the last existing OpVariable there. The OpLabel itself maps to the first
                // block, so with no variables the code lands right after the label.
                if (inEntry && !entryCodePlaced && entry != null) {
                    // Right after the Function variables at the top of the entry's first block.
                    int[] next = i + 1 < m.insns.size() ? m.insns.get(i + 1) : null;
                    boolean inFirstBlock = mod.blockOf.get(insn) != null
                        && mod.blockOf.get(insn) == entry.firstBlock;
                    if (inFirstBlock && (next == null || SpirvModule.opcode(next) != 59)) {
                        // The added Function variables come first, and the code that stores to
                        // them follows.
                        out.addAll(entryVars);
                        if (copier != null) out.addAll(copier.entryCode);
                        entryCodePlaced = true;
                    }
                }
            }
            if (copier != null && !entryCodePlaced) throw new Refused("entry function has no first block");
            out.addAll(newFunctions);
            // The module is rewritten in place. From here on the Mod's position, owner and block
            // maps describe the old list, so this Mod must not be analysed again.
            m.insns.clear();
            m.insns.addAll(out);
            return m;
        }

    }

    // ── Type/constant identity across two separately-compiled modules ─────────────────────────

    static String typeKey(Mod mod, int id) {
        int[] def = mod.defs.get(id);
        if (def == null) return "?" + id;
        return switch (SpirvModule.opcode(def)) {
            case 19 -> "void";
            case 20 -> "bool";
            // Width then signedness: a 32-bit signed int is "i32s".
            case 21 -> "i" + def[2] + (def[3] != 0 ? "s" : "u");
            case 22 -> "f" + def[2];
            case 23 -> "v" + def[3] + "(" + typeKey(mod, def[2]) + ")";
            case 24 -> "m" + def[3] + "(" + typeKey(mod, def[2]) + ")";
            // Element type, length constant, and ArrayStride (−1 when undecorated).
            case 28 -> "a(" + typeKey(mod, def[2]) + "," + constantKey(mod, def[3])
                + ",s" + mod.decoration(id, 6) + ")";   // ArrayStride
            case 30 -> {
                // For example, a Block with a float at Offset 0 and a vec4 at Offset 16 gives
                // "structB{f32@35=0;v4(f32)@35=16;}". Member names are not part of the key.
                StringBuilder b = new StringBuilder("struct").append(mod.decoration(id, 2) >= 0 ? "B" : "").append('{');
                for (int w = 2; w < def.length; w++) {
                    int member = w - 2;
                    b.append(typeKey(mod, def[w]));
                    // Member layout (Offset, MatrixStride, ColMajor, RowMajor) is part of the key,
                    // so blocks match across stages only with the same layout.
                    for (int[] d : mod.memberDecorations.getOrDefault(id, List.of()))
                        if (d[2] == member && (d[3] == 35
                                || d[3] == 7
                                || d[3] == 5
                                || d[3] == 4))
                            b.append('@').append(d[3]).append('=').append(d.length > 4 ? d[4] : 0);
                    b.append(';');
                }
                yield b.append('}').toString();
            }
            case 32 -> "p" + def[2] + "(" + typeKey(mod, def[3]) + ")";
            case 33 -> {
                StringBuilder b = new StringBuilder("fn(");
                for (int w = 2; w < def.length; w++) b.append(typeKey(mod, def[w])).append(';');
                yield b.append(')').toString();
            }
            default -> "?" + id;
        };
    }

    static String constantKey(Mod mod, int id) {
        int[] def = mod.defs.get(id);
        if (def == null) return "?" + id;
        String type = typeKey(mod, def[1]);
        return switch (SpirvModule.opcode(def)) {
            // For example, a 32-bit signed 5 is "c(i32s)[5]".
            case 43 -> "c(" + type + ")" + Arrays.toString(Arrays.copyOfRange(def, 3, def.length));
            case 44 -> {
                StringBuilder b = new StringBuilder("cc(").append(type).append(")[");
                for (int w = 3; w < def.length; w++) b.append(constantKey(mod, def[w])).append(',');
                yield b.append(']').toString();
            }
            case 41 -> "t(" + type + ")";
            case 42 -> "f(" + type + ")";
            case 46 -> "n(" + type + ")";
            default -> "?" + id;  // spec constants and other constants have no shared key
        };
    }

    /** Module-scope types and constants of one module, by structural key. */
    private static final class TypeIndex {
        final Map<String, Integer> byKey = new HashMap<>();
        final Mod mod;

        TypeIndex(Mod mod) {
            this.mod = mod;
            for (int[] insn : mod.m.insns) {
                if (mod.owner.containsKey(insn)) continue;
                int op = SpirvModule.opcode(insn), id = SpirvModule.resultId(insn);
                if (id < 0) continue;
                // When a module declares equal types twice, the first id is kept.
                if (op >= 19 && op <= 33)          // OpTypeVoid .. OpTypeFunction
                    byKey.putIfAbsent(typeKey(mod, id), id);
                else if (op >= 41 && op <= 46)     // OpConstantTrue .. OpConstantNull
                    byKey.putIfAbsent(constantKey(mod, id), id);
            }
        }

        int pointer(int sc, int pointee, List<int[]> globals, SpirvModule m) {
            // Same form as typeKey's pointer case, so an existing OpTypePointer is found.
            String key = "p" + sc + "(" + typeKey(mod, pointee) + ")";
            Integer id = byKey.get(key);
            if (id != null) return id;
            int fresh = m.newId();
            // Emitted through [globals] and indexed, so later calls reuse it.
            globals.add(SpirvModule.make(32, fresh, sc, pointee));
            byKey.put(key, fresh);
            return fresh;
        }
    }

    /** Copies vertex values into the fragment module, under fresh fragment ids. */
    private static final class Copier {
        final Mod vs, fs;
        final Run run;
        final TypeIndex fsTypes;
        final Map<Integer, Integer> globalMap = new HashMap<>();   // vertex id -> fragment id
        final Map<String, Integer> valueMap = new HashMap<>();     // fn:vertex value id -> fragment
        final List<int[]> newGlobals = new ArrayList<>();          // types, constants and Private variables
        final List<int[]> newDecorations = new ArrayList<>();
        final List<int[]> newFunctions = new ArrayList<>();        // copied functions
        final List<int[]> entryVars = new ArrayList<>();           // Function variables added to the entry
        final List<int[]> entryCode = new ArrayList<>();           // code placed at the top of the entry
        final List<Integer> extraInterface = new ArrayList<>();

        Copier(Run run) { this.run = run; this.vs = run.vs; this.fs = run.fs; this.fsTypes = new TypeIndex(fs); }

        int fresh() { return fs.m.newId(); }

        /**
         * Memoised, so each vertex id maps to one fragment id. privateCopy and function record
         * theirs before copying, so references back to them resolve.
         */
        int global(int id) throws Refused {
            Integer known = globalMap.get(id);
            if (known != null) return known;
            int[] def = vs.defs.get(id);
            if (def == null) throw new Refused("undefined id " + id);
            int op = SpirvModule.opcode(def);
            int mapped;
            if (op >= 19 && op <= 33) mapped = type(id);
            else if (op >= 41 && op <= 46)
                mapped = constant(id);
            else if (op == 11)
                mapped = extImport(SpirvModule.string(def, 2));
            else if (op == 59 && vs.isUniformBlockVar(id)) mapped = uniformBlock(id);
            else if (op == 59 && def[3] == 6) mapped = privateCopy(id);
            else if (op == 54) mapped = function(id);
            else throw new Refused("cannot carry global " + id + " (opcode " + op + ")");
            globalMap.put(id, mapped);
            return mapped;
        }

        private int type(int id) throws Refused {
            String key = typeKey(vs, id);
            // A structurally equal fragment type is reused rather than declared again.
            Integer found = fsTypes.byKey.get(key);
            if (found != null) return found;
            int[] def = vs.defs.get(id);
            int op = SpirvModule.opcode(def);
            int fresh;
            switch (op) {
                // These types carry no id but their result, so a clone with a fresh id is enough.
                // Structs and arrays must already exist in the fragment.
                case 19, 20, 21, 22 -> {          // void, bool, int, float
                    int[] copy = def.clone();
                    fresh = fresh();
                    copy[1] = fresh;
                    newGlobals.add(copy);
                }
                case 23, 24 -> {                  // vector, matrix
                    int component = global(def[2]);
                    fresh = fresh();
                    newGlobals.add(SpirvModule.make(op, fresh, component, def[3]));
                }
                case 32 -> {                      // pointer
                    int pointee = global(def[3]);
                    fresh = fresh();
                    newGlobals.add(SpirvModule.make(op, fresh, def[2], pointee));
                }
                case 33 -> {                      // function
                    int[] ops = new int[def.length - 1];
                    for (int w = 2; w < def.length; w++) ops[w - 1] = global(def[w]);
                    fresh = fresh();
                    ops[0] = fresh;
                    newGlobals.add(SpirvModule.make(op, ops));
                }
                default -> throw new Refused("type not present in the fragment stage: " + key);
            }
            fsTypes.byKey.put(key, fresh);
            return fresh;
        }

        private int constant(int id) throws Refused {
            String key = constantKey(vs, id);
            Integer found = fsTypes.byKey.get(key);
            if (found != null) return found;
            int[] def = vs.defs.get(id);
            // Words 1 and 2 are the result type and id. OpConstant literals are kept as they are,
            // and composite constituents are mapped.
            int[] copy = def.clone();
            copy[1] = global(def[1]);
            if (SpirvModule.opcode(def) == 44)
                for (int w = 3; w < def.length; w++) copy[w] = global(def[w]);
            int fresh = fresh();
            copy[2] = fresh;
            newGlobals.add(copy);
            fsTypes.byKey.put(key, fresh);
            return fresh;
        }

        private int extImport(String name) throws Refused {
            // The fragment must import the same set itself. No import is ever added.
            for (int[] insn : fs.m.insns)
                if (SpirvModule.opcode(insn) == 11
                        && SpirvModule.string(insn, 2).equals(name)) return insn[1];
            throw new Refused("fragment stage lacks the " + name + " instructions");
        }

        /** A module-scope Private the copied code reads: recreated in the fragment stage, added
         *  to its interface, and given its vertex value at the top of the entry. */
        private int privateCopy(int id) throws Refused {
            int[] def = vs.defs.get(id);
            int[] ptr = vs.defs.get(def[1]);
            int pointer = fsTypes.pointer(6, global(ptr[3]), newGlobals, fs.m);
            int var = fresh();
            newGlobals.add(SpirvModule.make(59, pointer, var, 6));
            // demote adds this list only from SPIR-V 1.4.
            extraInterface.add(var);
            // Mapped before its value is copied, so a reference met meanwhile resolves to the new
            // variable.
            globalMap.put(id, var);
            int value = copyStored(run.privateValue(id));
            entryCode.add(SpirvModule.make(62, var, value));
            return var;
        }

        /** The fragment uniform block at the same descriptor set and binding, with the same layout. */
        private int uniformBlock(int id) throws Refused {
            int set = vs.decoration(id, 34);       // DescriptorSet
            int binding = vs.decoration(id, 33);   // Binding
            String layout = typeKey(vs, vs.defs.get(id)[1]);
            for (int[] insn : fs.m.insns) {
                if (SpirvModule.opcode(insn) != 59
                        || insn[3] != 2 || fs.owner.containsKey(insn)) continue;
                int y = insn[2];
                // Matched by DescriptorSet and Binding. The first Uniform at that pair decides,
                // and a differing layout refuses instead of searching on.
                if (fs.decoration(y, 34) != set
                        || fs.decoration(y, 33) != binding) continue;
                if (!typeKey(fs, insn[1]).equals(layout)) throw new Refused("uniform block layouts differ between stages");
                return y;
            }
            throw new Refused("fragment stage has no uniform block at set " + set + ", binding " + binding);
        }

        // ── Value closure: the part of the vertex body a uniform value depends on ─────────────

        /** Copies the defining instructions of a derived value into the fragment entry. */
        int copyValue(int id, Fn fn) throws Refused {
            String key = fn.id + ":" + id;
            Integer known = valueMap.get(key);
            if (known != null) return known;
            int[] def = vs.defs.get(id);
            int op = SpirvModule.opcode(def);
            int result;
            if (op >= 41 && op <= 46) {
                result = global(id);   // constants are module-scope
            } else if (op == 61) {
                result = copyLoad(def, fn);
            } else if (op == 57) {
                result = copyCall(def, fn);
            } else {
                int[] words = SpirvModule.idWords(def);
                if (words == null) throw new Refused("cannot copy opcode " + op);
                int[] copy = def.clone();
                // The result type is mapped and each value operand copied first, so every
                // definition precedes this instruction in the entry code.
                for (int w : words) copy[w] = w == 1 ? global(def[1]) : operand(def[w], fn);
                result = fresh();
                copy[2] = result;
                entryCode.add(copy);
                copyDecorations(id, result);
            }
            valueMap.put(key, result);
            return result;
        }

        private int operand(int id, Fn fn) throws Refused {
            int[] def = vs.defs.get(id);
            if (def == null || vs.owner.containsKey(def)) return copyValue(id, fn);
            return global(id);   // constants, types and imports of the vertex stage
        }

        private int copyLoad(int[] load, Fn fn) throws Refused {
            int[] ptr = vs.defs.get(load[3]);
            int op = SpirvModule.opcode(ptr);
            if (op != 65 && op != 66) {
                // The variable is not recreated; its stored value is copied in its place. Storage
                // class 6 means Private, anything else a Function variable.
                Stored stored = ptr[3] == 6
                    ? run.privateValue(load[3]) : run.localValue(load[3], fn, load);
                return copyStored(stored);
            }
            // Same header word as the vertex chain. The base maps to the matching fragment uniform
            // block, and the indices map to fragment constants.
            int[] chain = new int[ptr.length];
            chain[0] = ptr[0];
            chain[1] = global(ptr[1]);
            int chainId = fresh();
            chain[2] = chainId;
            chain[3] = global(ptr[3]);
            for (int w = 4; w < ptr.length; w++) chain[w] = global(ptr[w]);
            entryCode.add(chain);
            int result = fresh();
            entryCode.add(SpirvModule.make(61, global(load[1]), result, chainId));
            copyDecorations(load[2], result);
            return result;
        }

        /** A call to a pure function; the callee is copied whole. A variable argument becomes a
         *  new Function variable of the entry, initialised with the value stored to the original
         *  before the call. */
        private int copyCall(int[] call, Fn fn) throws Refused {
            int callee = global(call[3]);      // copies the function, transitively
            int[] copy = new int[call.length];
            copy[0] = call[0];
            copy[1] = global(call[1]);
            copy[3] = callee;
            for (int w = 4; w < call.length; w++) {
                int arg = call[w];
                int[] def = vs.defs.get(arg);
                if (def != null && SpirvModule.opcode(def) == 59) {
                    int value = copyStored(run.localValue(arg, fn, call));
                    int var = fresh();
                    // The new variable goes among the entry's Function variables. Its store
                    // precedes the call, since both are appended in order.
                    entryVars.add(SpirvModule.make(59, global(def[1]), var, 7));
                    entryCode.add(SpirvModule.make(62, var, value));
                    copy[w] = var;
                } else {
                    copy[w] = operand(arg, fn);
                }
            }
            int result = fresh();
            copy[2] = result;
            entryCode.add(copy);
            return result;
        }

        private int function(int id) throws Refused {
            Fn fn = vs.functions.get(id);
            if (fn == null) throw new Refused("no function " + id);
            var local = new HashMap<Integer, Integer>();
            for (int[] insn : fn.body) {
                // Every result id of the body, labels included, gets a fresh id before anything is
                // copied, so forward branches and uses resolve.
                int result = SpirvModule.resultId(insn);
                if (result >= 0) local.put(result, fresh());
            }
            // Recorded before the body is copied, so a reference to this function met meanwhile
            // resolves.
            globalMap.put(id, local.get(id));
            // Collected apart, since global() may append other functions while this one is copied.
            var copied = new ArrayList<int[]>(fn.body.size());
            for (int[] insn : fn.body) {
                int op = SpirvModule.opcode(insn);
                if (op == 8 || op == 317) continue;   // OpLine, OpNoLine
                int[] words = SpirvModule.idWords(insn);
                if (words == null) throw new Refused("cannot copy opcode " + op + " in a function");
                int[] copy = insn.clone();
                int resultWord = SpirvModule.resultWord(op);
                if (resultWord > 0) copy[resultWord] = local.get(insn[resultWord]);
                for (int w : words) {
                    Integer mapped = local.get(insn[w]);
                    copy[w] = mapped != null ? mapped : global(insn[w]);
                }
                copied.add(copy);
                if (resultWord > 0) copyDecorations(insn[resultWord], copy[resultWord]);
            }
            newFunctions.addAll(copied);
            return local.get(id);
        }

        /** Carries RelaxedPrecision and NoContraction over to the copy. */
        private void copyDecorations(int from, int to) {
            for (int[] d : vs.decorationsOf(from)) {
                // Decoration 0 is RelaxedPrecision and 42 is NoContraction. Both affect how the
                // value is computed, so the copy keeps them.
                if (d[2] != 0 && d[2] != 42) continue;
                newDecorations.add(SpirvModule.make(71, to, d[2]));
            }
        }

        /** The stored value in the fragment stage; a two-arm store becomes an OpSelect. */
        int copyStored(Stored stored) throws Refused {
            if (stored == null) throw new Refused("a value the analysis accepted is gone");
            int value = copyValue(stored.value(), stored.fn());
            if (stored.cond() < 0) return value;
            // The OpSelect has no vertex id of its own, so it is memoised under a key built from
            // the function and all three operands.
            String key = "select:" + stored.fn().id + ":" + stored.cond() + ":"
                + stored.value() + ":" + stored.other();
            Integer known = valueMap.get(key);
            if (known != null) return known;
            int cond = copyValue(stored.cond(), stored.fn());
            int other = copyValue(stored.other(), stored.fn());
            int type = global(SpirvModule.resultType(vs.defs.get(stored.value())));
            int result = fresh();
            // The type is that of the true value.
            entryCode.add(SpirvModule.make(169, type, result, cond, value, other));
            valueMap.put(key, result);
            return result;
        }
    }
}
