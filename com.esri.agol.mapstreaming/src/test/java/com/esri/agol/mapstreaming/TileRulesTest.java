/*
 * Checks how RGB8BilinearInterpolator picks tile levels and tiles, and how ServerTileProvider
 * completes clipped tilemap answers. The first test gives the interpolator an in-memory
 * ITileProvider with seven levels, records every tilesAvailable query and fetched tile, and
 * compares both with expectations. The second runs a local HttpServer that serves the tile info
 * and at most 2 x 2 of any tilemap window. It checks that the provider's answer for a 5 x 3 window
 * matches the full availability pattern.
 */
package com.esri.agol.mapstreaming;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class TileRulesTest {

	/** 200 x 2 pixels 1.5 units apart from (250, -250) on 256 px tiles at origin (0, 0), level l has 8 / 2^l units per px:
	 *  level 3 is the ideal one (the coarsest finer than a pixel). */
	@Test
	public void levelFollowsTheTilemapAndTilesEncloseTheArea() throws Exception {
		// With only levels 0 to 2 available, level 3 is asked first, then 2; at 2 units per px a
		// tile spans 512 units, so x 250 to 548.5 needs tiles 0 and 1 of row 0.
		assertEquals(List.of("3:0,0,3,1", "2:0,0,2,1"), levelsAsked(0, 2, Set.of("2:0,0", "2:1,0")));
		// With only 5 and 6 available, the search goes down from 3 to 0, then up through 4 to 5; a
		// level-5 tile spans 64 units, so 250/64 and 548.5/64 give columns 3 to 8 in row 3.
		assertEquals(List.of("3:0,0,3,1", "2:0,0,2,1", "1:0,0,1,1", "0:0,0,1,1", "4:1,1,4,1", "5:3,3,6,1"),
				levelsAsked(5, 6, Set.of("5:3,3", "5:4,3", "5:5,3", "5:6,3", "5:7,3", "5:8,3")));
	}

	private static List<String> levelsAsked(int from, int to, Set<String> tilesExpected) throws Exception {
		TileInfo ti = new TileInfo();
		// Tiles are 256 x 256 pixels.
		ti.rows = ti.cols = 256;
		ti.origin = new TileInfo.Origin();
		for (int l = 0; l < 7; l++) {
			TileInfo.LoD lod = new TileInfo.LoD();
			lod.level = l;
			// For example, level 3 gets 8 / 8 = 1 unit per pixel, so one tile covers 256 units.
			lod.resolution = 8.0 / (1 << l);
			ti.lods.add(lod);
		}
		List<String> asked = new ArrayList<>();
		Set<String> fetched = new ConcurrentSkipListSet<>();
		ITileProvider<RGB8Frame> tiles = new ITileProvider<>() {
			public TileInfo getTileInfo() {
				return ti;
			}

			public RGB8Frame getTile(int x, int y, int level, IProgressMonitor monitor) {
				fetched.add(level + ":" + x + "," + y);
				return new RGB8Frame(256, 256);
			}

			public boolean[] tilesAvailable(int col, int row, int level, int w, int h) {
				asked.add(level + ":" + col + "," + row + "," + w + "," + h);
				boolean[] a = new boolean[w * h];
				// A level's tiles are all available exactly when the level lies in from..to.
				Arrays.fill(a, level >= from && level <= to);
				return a;
			}
		};
		// Two rows of 200 positions: x from 250 to 548.5, y at -250 and -251.5.
		IPixelInterpolator.Positions2D p = new IPixelInterpolator.Positions2D(400);
		for (int i = 0; i < 400; i++) {
			p.x[i] = 250 + 1.5 * (i % 200);
			p.y[i] = -250 - 1.5 * (i / 200);
		}
		new RGB8BilinearInterpolator(tiles).interpolateAtPositions(p, 200, 2, new NullProgressMonitor());
		assertEquals(new TreeSet<>(tilesExpected), fetched);
		return asked;
	}

	/** A tilemap server that answers at most 2 x 2 tiles (adjusted): the provider asks for the rest. */
	@Test
	public void clippedTilemapAnswersAreCompletedToTheAskedWindow() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
		http.createContext("/", ex -> {
			String[] a = ex.getRequestURI().getPath().split("/"); // "", MapServer, tilemap, level, top, left, width, height
			String body = "{\"tileInfo\":{\"rows\":256,\"cols\":256,\"origin\":{\"x\":0,\"y\":0},\"spatialReference\":{\"latestWkid\":3857},"
					+ "\"lods\":[{\"level\":0,\"resolution\":1}]}}";
			// Only tilemap paths split into 8 parts; any other request gets the tile info JSON.
			if (a.length == 8) {
				int t = Integer.parseInt(a[4]), l = Integer.parseInt(a[5]), w = Integer.parseInt(a[6]), h = Integer.parseInt(a[7]);
				StringBuilder d = new StringBuilder();
				// Answers at most 2 rows and 2 columns from top, left, row-major, and flags
				// adjusted when the asked window was cut.
				for (int r = t; r < t + Math.min(h, 2); r++)
					for (int c = l; c < l + Math.min(w, 2); c++) d.append(d.length() > 0 ? "," : "").append(available(r, c) ? 1 : 0);
				body = String.format("{\"adjusted\":%b,\"location\":{\"left\":%d,\"top\":%d,\"width\":%d,\"height\":%d},\"data\":[%s]}",
						w > 2 || h > 2, l, t, Math.min(w, 2), Math.min(h, 2), d);
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			// Asks for 5 x 3 tiles from column 3, row 4 at level 0, more than one answer covers,
			// so the provider has to query the rest.
			boolean[] got = ServerTileProvider.createMapProvider("http://localhost:" + http.getAddress().getPort() + "/MapServer")
					.tilesAvailable(3, 4, 0, 5, 3);
			for (int i = 0; i < 15; i++)
				assertEquals("tile " + i, available(4 + i / 5, 3 + i % 5), got[i]);
		} finally {
			// Stopped in finally with no delay, even when an assertion fails.
			http.stop(0);
		}
	}

	private static boolean available(int row, int col) {
		// Every third position is unavailable, so misplaced answers show; row 4, column 4 gives 24
		// % 3 = 0, unavailable.
		return (row * 5 + col) % 3 != 0;
	}
}
