package dev.quanovan.lod.color;

/** Where a {@link LookResolver} reads look definitions: a {@link LookTable} or {@link ReceivedLooks}. */
interface LookDefinitions {
    /** {@code [kind, operands...]} of a look, or null when it is not defined. Not to be modified. */
    int[] definition(int handle);

    /** Changes whenever a defined look is given another definition. */
    int version();
}
