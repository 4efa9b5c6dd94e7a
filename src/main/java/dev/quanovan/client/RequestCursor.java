/*
 * Hands out tile requests a batch per call. next emits newly seen requests first, then continues
 * round the missing list from where the previous call stopped, wrapping at its end.
 */
package dev.quanovan.client;

import dev.quanovan.lod.LodSelector;

import java.util.List;

final class RequestCursor
{
    static final int MIN_BUDGET = 192;
    static final int PASS_FRAMES = 20;

    private List<LodSelector.Request> missing = List.of();
    private List<LodSelector.Request> fresh = List.of();
    private int freshIndex;
    private int index;

    void newSelection(List<LodSelector.Request> missing, List<LodSelector.Request> fresh)
    {
        this.missing = missing;
        this.fresh = fresh;
        this.freshIndex = 0;

        // Keeps the rotation position, reduced modulo the new size, so a new selection continues
        // round rather than restarting at the front.
        this.index = missing.isEmpty() ? 0 : this.index % missing.size();
    }

    int budget()
    {
        // At least 192, else enough to cover both lists in about 20 calls; 5000 requests give 250.
        return Math.max(MIN_BUDGET, (this.missing.size() + this.fresh.size() + PASS_FRAMES - 1) / PASS_FRAMES);
    }

    void next(List<LodSelector.Request> out)
    {
        int left = budget();

        int freshEnd = Math.min(this.fresh.size(), this.freshIndex + left);
        out.addAll(this.fresh.subList(this.freshIndex, freshEnd));
        left -= freshEnd - this.freshIndex;
        this.freshIndex = freshEnd;

        int total = this.missing.size();
        if (total == 0 || left <= 0)
        {
            return;
        }

        int take = Math.min(left, total);
        int end = Math.min(total, this.index + take);
        out.addAll(this.missing.subList(this.index, end));

        // Example: 10 missing, index 8, take 5 adds 8 and 9, then wraps to add 0 to 2, leaving
        // index 3.
        int wrapped = take - (end - this.index);
        if (wrapped > 0)
        {
            out.addAll(this.missing.subList(0, wrapped));
        }
        this.index = (this.index + take) % total;
    }
}
