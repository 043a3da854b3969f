/*
 * Shows the help, high-score and about screens that sit between scenes. open stores the scene to
 * go back to, switches scene and, for the list scenes, calls loadPage, which splits the page text
 * into sectors through GraphicsHelper and resets the scroll state. drawPage then draws the rows
 * that fall inside the area below the title, and scrollUp and scrollDown move listY in steps of
 * 10, clamped to the list's ends. drawAbout scrolls its fixed lines upward by one pixel per call.
 * initScores must run before recordScore or drawPage reads highScores.
 */
import javax.microedition.lcdui.Graphics;

public class InfoScreen {
	public static int[] highScores;
	public static int rowHeight;
	public static int rowsPerPage;
	public static int cursor;
	public static int listY;
	public static int mode;
	public static short helpPage;
	public static byte returnScene;
	public static String title;
	public static String[] aboutLines = { "Developer:", "Sample Studio", "Interactive Inc.", "www.sample-studio.example",
			"version:1.0.0" };
	public static int itemCount;
	public static int drawY;
	public static int aboutScroll;

	public static void open(int returnScene, int scene) {
		rowHeight = GameView.smallFontHeight + 2;
		// Rows that fit in the 280-pixel list area, by integer division: with rowHeight 14 this
		// gives 20.
		rowsPerPage = 280 / rowHeight;
		InfoScreen.returnScene = (byte) returnScene;
		// The scene is kept so restart can return to it.
		Controller.prevSceneId = InfoScreen.returnScene;
		Controller.setScene(scene);
		if (scene == 3) {
			loadPage(0);
		} else if (scene == 7) {
			loadPage(2);
		} else {
			aboutScroll = 0;
		}

	}

	public static void restart() {
		Controller.clearCommand();
		Controller.setScene(returnScene);
		Controller.reselectMenu();
	}

	public static void loadPage(int page) {	
		String src = "";
		switch (page) {
		case 0:
			// A helpPage outside these three cases leaves src empty, so the page has no rows.
			switch (helpPage) {
			case 93:
				src = GraphicsHelper.getString(22);
				break;
			case 94:
				src = GraphicsHelper.getString(96);
				break;
			case 95:
				src = "The game can only support portrait! \n"+ GraphicsHelper.getString(97);
				break;
			}
			// The title uses helpPage itself as the string index.
			title = GraphicsHelper.getString(helpPage);
			break;
		case 2:
			for (int i = 0; i < 12; i++) {
				// Every line but the last ends in a newline, giving one row per level, and each
				// row is drawn beside highScores[i] when mode is 2.
				src += GraphicsHelper.getString(37 + i) + " : " + (i == 11 ? "" : "\n");
			}
			title = GraphicsHelper.getString(51);
			Controller.queueSound(3, 1);
			break;
		}
		GraphicsHelper.splitSectors(src, GameView.smallFont, 204);
		itemCount = GraphicsHelper.sectorCount;
		cursor = 0;
		mode = page;
		// 26 is the top of the list area, just under the title, so each page starts unscrolled.
		listY = 26;
		Controller.leftIconIndex = -1;
		Controller.rightIconIndex = 2;
	}

	public static void drawPage(Graphics g) {
		GraphicsHelper.clearScreen(g, 0);
		int drawHeight;
		// The minus binds tighter than the shift, so this is (240 - width) / 2, which centres the
		// title.
		GraphicsHelper.drawText(title, g, 240 - GameView.smallFont.stringWidth(title) >> 1, 4, 16777215, Graphics.TOP | Graphics.LEFT);

		drawY = listY;
		int titleHeight = 26;
		int margin = 27;
		g.setClip(0, titleHeight, 240, rowHeight * rowsPerPage);
		
		for (int i = 0; i < itemCount; i++) {
			// Rows wholly above the clip or starting below it are skipped, but drawY still
			// advances so the rows after them keep their places.
			if (drawY + rowHeight < titleHeight || drawY > titleHeight + rowHeight * rowsPerPage) {
				drawY += rowHeight;
				continue;
			}
			if (mode == 2) {//high score
				GraphicsHelper.drawSector(i, g, margin, drawY, 16777215, Graphics.TOP | Graphics.LEFT);
				GraphicsHelper.drawText(highScores[i]+"", g, 240-margin, drawY, 16777215, Graphics.TOP|Graphics.RIGHT);
			} else {
				GraphicsHelper.drawSector(i, g, GameView.centerX, drawY, 16777215, Graphics.TOP | Graphics.HCENTER);
			}
			drawY += rowHeight;
		}
		
		drawHeight =2;
		if (canScrollDown()) {
			Controller.drawDownArrow(GameView.centerX - 6 - drawHeight, 320 - 14);
		}
		if (canScrollUp()) {
			Controller.drawUpArrow(GameView.centerX + drawHeight, 320 - 15);
		}
	}

	public static boolean canScrollDown() {
		// True while the list's bottom edge is below the clip's bottom: with rowHeight 14, 20 rows
		// per page and 25 items, 26 + 350 = 376 > 306.
		return listY + itemCount * rowHeight > 26 + rowHeight * rowsPerPage;
	}

	public static boolean canScrollUp() {
		return listY < 26;
	}

	public static void scrollUp() {
		listY -= 10;
		if (!canScrollDown()) {
			// If the list was already at the top, it fits on one page and goes back to 26.
			// Otherwise the last row is pinned to the clip's bottom, for example 306 - 350 = -44.
			listY = (listY + 10 == 26) ? 26 : 26 + rowHeight * rowsPerPage - itemCount * rowHeight;
		}

	}

	public static void scrollDown() {
		listY += 10;
		if (!canScrollUp()) {
			listY = 26;
		}
	}

	public static void drawAbout(Graphics g) {
		GraphicsHelper.clearScreen(g, 0);
		GraphicsHelper.drawText("== About ==", g, 240 - GameView.smallFont.stringWidth("== About ==") >> 1, 4,
				16777215, Graphics.TOP | Graphics.LEFT);

		// aboutScroll falls by one each frame, so the lines start at y 290 and crawl upward.
		drawY = 290+ aboutScroll;
		g.setClip(0, 30, 240, 320 - 60);
		for (int i = 0; i < aboutLines.length; i++) {
			if (drawY < 320 || drawY > 0) {
				GraphicsHelper.drawText(aboutLines[i], g, 240 - GameView.smallFont.stringWidth(aboutLines[i]) >> 1, drawY,
						16777215, Graphics.TOP | Graphics.LEFT);
			}
			drawY += rowHeight;

		}
		aboutScroll--;
		// drawY now lies just below the last line, so once it is negative the whole block has left
		// the top and the crawl restarts from 290.
		if (drawY < 0) {
			aboutScroll = 0;
		}
	}

	public static void initScores() {
		highScores = new int[12];
	}

	public static void recordScore(int levelId, int score) {
		// Only levels 1 to 12 are kept, at index levelId - 1.
		if (levelId <= 0 || levelId > 12)
			return;
		// Only a strictly higher score is stored and saved, so an equal score causes no write.
		if (highScores[levelId - 1] < score) {
			highScores[levelId - 1] = score;
			Controller.writeRecord(3);
		}
	}

}
