package dev.quanovan.lod.source;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.LookTiles;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.LookResolver;
import dev.quanovan.lod.color.LookTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tallies how far look tiles, resolved back to ARGB, stray from the ARGB tiles built from the same
 * sources, and what their look definitions cost on the wire for one session.
 */
final class LookComparison {
	/** Differing cells kept for the log. */
	private static final int MAX_EXAMPLES = 4;
	/** A colour whose channels all lie within this of the ARGB one counts as near. */
	private static final int NEAR = 8;

	/** A few differing cells, described for the log. */
	final List<String> examples = new ArrayList<>();

	private int tiles;
	private int missing;
	private int shapeDiffers;
	private long colours;
	private long equal;
	private long near;
	private long channelError;
	private long handles;
	private long positional;
	private long definitionBytes;

	/** Adds one pair; a null on either side (no source for that tile) is only counted. */
	void add(ColumnTile argbTile, ColumnTile lookTile, LookResolver resolver, LookTable table,
			LookCodec.KnownHandles session) {
		if (argbTile == null || lookTile == null) {
			missing++;
			return;
		}
		tiles++;
		// Looks only change colours: heights, water and materials must be the same.
		if (!Arrays.equals(argbTile.surfaceArray(), lookTile.surfaceArray())
				|| !Arrays.equals(argbTile.waterArray(), lookTile.waterArray())
				|| !Arrays.equals(argbTile.materialArray(), lookTile.materialArray())) {
			shapeDiffers++;
			example(argbTile, -1, "heights, water or materials", 0, 0);
		}
		ColumnTile resolved = LookTiles.resolve(lookTile, resolver);
		compare(argbTile, "surface", argbTile.surfaceColorArray(), resolved.surfaceColorArray());
		compare(argbTile, "water", argbTile.waterColorArray(), resolved.waterColorArray());
		if (argbTile.walls() != null && resolved.walls() != null) {
			compare(argbTile, "side", argbTile.walls().sideColor(), resolved.walls().sideColor());
			compare(argbTile, "sub", argbTile.walls().subColor(), resolved.walls().subColor());
			compare(argbTile, "rock", argbTile.walls().rockColor(), resolved.walls().rockColor());
		}
		if (argbTile.tops() != null && resolved.tops() != null) {
			compare(argbTile, "top", argbTile.tops().color(), resolved.tops().color());
		}
		int[] used = LookTiles.handles(lookTile);
		handles += used.length;
		for (int handle : used) {
			if (resolver.positional(handle)) {
				positional++;
			}
		}
		// Only the definitions this session has not sent yet count.
		ByteArrayOutputStream definitions = new ByteArrayOutputStream();
		LookCodec.writeClosure(table, used, used.length, session, definitions);
		definitionBytes += definitions.size();
	}

	private void compare(ColumnTile tile, String layer, int[] argb, int[] looks) {
		for (int i = 0; i < argb.length; i++) {
			if (argb[i] == 0 && looks[i] == 0) {
				continue;
			}
			colours++;
			int error = channelDifference(argb[i], looks[i]);
			channelError += error;
			if (error == 0) {
				equal++;
			} else {
				if (error <= NEAR) {
					near++;
				}
				example(tile, i, layer, argb[i], looks[i]);
			}
		}
	}

	private void example(ColumnTile tile, int cell, String layer, int argb, int look) {
		if (examples.size() < MAX_EXAMPLES) {
			examples.add(cell < 0 ? tile.key() + " " + layer
					: String.format(Locale.ROOT, "%s cell %d, %d %s: ARGB %08x, look %08x", tile.key(), cell % TileKey.CELLS_PER_SIDE,
							cell / TileKey.CELLS_PER_SIDE, layer, argb, look));
		}
	}

	/** The largest difference of the four channels. */
	private static int channelDifference(int a, int b) {
		int worst = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			worst = Math.max(worst, Math.abs((a >>> shift & 0xFF) - (b >>> shift & 0xFF)));
		}
		return worst;
	}

	String line(String label) {
		double share = colours == 0 ? 0 : 100.0 / colours;
		return String.format(Locale.ROOT,
				"%s: %d tiles (%d without a source, %d with other shapes), %d colours %.1f%% equal, %.1f%% within %d,"
						+ " mean channel error %.2f; %d handles (%d positional), %d definition bytes",
				label, tiles, missing, shapeDiffers, colours, equal * share, (equal + near) * share, NEAR,
				colours == 0 ? 0 : channelError / (double) colours, handles, positional, definitionBytes);
	}
}
