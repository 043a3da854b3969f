/*
 * A hanging vine of up to 20 points spaced 15 pixels below an anchor, which the hero can grab and
 * swing on. All vines share one image, loaded per level group, and the static activeVineId and
 * grabbed flags. render skips vines out of view, draws each segment and then calls update. update
 * pins the hero to segment hitIndex when this vine is the active grabbed one. It then places the
 * segments down to hitIndex on a line rotated by angle through GameView.mulSin and mulCos, and
 * eases the lower ones after the segment above. swing acts as angular speed: it is added to angle,
 * pulled back toward zero, and damped at each reversal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Vine {
	public static int activeVineId = -1;
	public static boolean grabbed;
	public static int radiusX = 7;
	public static int radiusY = 7;
	public static int imageHeight;
	public int xs[] = new int[20];
	public int ys[] = new int[20];
	public int frames[] = new int[20];
	public int anchorX;
	public int anchorY;
	public int tailX;
	public int tailY;
	public int hitIndex = 0;
	public int count;
	public int swing;
	public int angle;
	public int prevDir;
	public int dir;
	public int vineId;
	public static int loadedVariant = -1;
	public static String[] imagePaths = { "/bine1", "/bine2" };
	public static Image image;
	public int screenX;
	public int screenY;
	public int gripX;
	public int gripY;
	public int hitX;
	public int hitY;
	public int grabOffset;
	public int targetX;
	public int targetY;
	public int dx;
	public int dy;
	public int dist;
	public int stepX;
	public int stepY;

	public static void loadImage() {
		int variant = (Controller.getLevelGroup() == 0) ? 0 : 1;
		String path = imagePaths[variant] + GameView.imageExtension();
		// The image is reloaded only when the level group's variant changes, but imageHeight is
		// refreshed on every call.
		if (loadedVariant == -1) {
			image = GameView.loadImage(path);
			loadedVariant = variant;

		} else if (loadedVariant != variant) {
			image = null;
			image = GameView.loadImage(path);
			loadedVariant = variant;

		}
		imageHeight = image.getHeight();
	}

	public Vine(int x, int y, int count) {
		init(x, y, count);
	}

	public void init(int x, int y, int segmentCount) {
		this.anchorX = x;
		this.anchorY = y;
		this.count = segmentCount;
		// The coordinate arrays hold 20 entries, so longer vines are cut to 20 segments.
		if (this.count > 20) {
			this.count = 20;
		}
		for (int i = 0; i < this.count; i++) {
			this.xs[i] = x;
			this.ys[i] = y;
			y += 15;// 图片的高度
		}

		prevDir = 0;
		dir = 0;
	}

	private boolean isOffScreen(int index) {
		// Also leaves screenX and screenY set to this segment's screen position.
		screenX = xs[index] - Camera.x;
		screenY = ys[index] - Camera.y;
		return screenX + radiusX < 0 || screenX - radiusX > 240 || screenY + radiusY < 0
				|| screenY - radiusY > 320;
	}

	public boolean isOutOfView() {
		tailX = xs[count - 1];
		tailY = ys[count - 1];
		// The vine is off screen vertically when its tail is above the top or its anchor below the
		// bottom. Horizontally it is off screen only when both ends are past the same side.
		if (tailY - Camera.y + radiusY < 0 || anchorY - Camera.y - radiusY > 320)
			return true;
		if ((anchorX - Camera.x + radiusX < 0 && tailX - Camera.x + radiusX < 0)
				|| (anchorX - Camera.x - radiusX > 240 && tailX - Camera.x - radiusX > 240))
			return true;
		return false;
	}

	public void drawSegments(Graphics g) {
		g.setClip(0, 0, 240, 320);
		int frame;
		for (int i = 0; i < count; i++) {
			if (isOffScreen(i))
				continue;
			screenX = xs[i] - Camera.x;
			screenY = ys[i] - Camera.y;
			frame = frames[i];
			// frames[i] picks a 15-pixel-wide column of the image strip, drawn centred on the
			// point by subtracting the radius.
			GraphicsHelper.drawImageRegion(screenX - radiusX, screenY
					- radiusY, 15, imageHeight, frame * 15, 0, image, g);
		}
	}

	public void render(Graphics g) {
		if (isOutOfView()) {
			return;
		}
		drawSegments(g);
		update();
	}
	

	public void drawGrip(Graphics g) {
		gripX = anchorX - Camera.x - 5;
		gripY = anchorY - Camera.y - 15 - 7;
		if (gripX <= -10 || gripX >= 250 || gripY <= -10 || gripY >= 330)
			return;
		GraphicsHelper.drawImageRegion(gripX, gripY, 10, imageHeight, 105, 0, image, g);
	}

	public boolean tryGrab(int x, int y) {
		grabbed = false;
		if (isOutOfView())
			return false;
		int hit = 0;
		for (int i = 0; i < count; i++) {		
			hit = Camera.tileAt(xs[i], ys[i]);
			// Segment 0 and segments whose tile is solid or equals 4 can never be grabbed.
			if (i == 0 || Player2.isSolid(hit) || hit == 4) {		
				continue;
			}
			hitX = xs[i] - 7;
			hitY = ys[i] - 7;
			// The hit box spans 15 pixels either way around the point moved by (-7, -7). A segment
			// at (100, 100) is grabbed from x 78 to 108.
			if ((Math.abs(x - hitX) <= 15 && Math.abs(y - hitY) <= 15)) {
				hitIndex = i;
				grabbed = true;
				return true;
			}
		}
		return false;
	}

	public void applyForce(int force) {
		swing += force;
		if (swing > 10) {
			swing = 10;
		} else if (swing < -10) {
			swing = -10;
		}
	}

	public static void reset() {
		activeVineId = -1;
		grabbed = false;
	}

	public boolean isSwinging() {
		return swing != 0 || angle != 0;
	}

	public void update() {
		if (GameView.paused) {
			return;
		}
		if (vineId == activeVineId && grabbed) {
			grabOffset = 0;
			// While the hero still has vertical speed, the grab is checked again with a strict
			// 15-pixel test. If no segment matches, the grab is dropped and the hero is moved down
			// 40 pixels.
			if (Player2.hero.velocityY != 0) {
				targetX = Player2.hero.x;
				targetY = Player2.hero.y;
				for (int i = 0; i < count; i++) {
					hitX = xs[i] - 7;
					hitY = ys[i] - 7;

					if ((Math.abs(targetX - hitX) < 15 && Math.abs(targetY
							- hitY) < 15)) {
						hitIndex = i;
						grabOffset = Player2.hero.y - ys[hitIndex];
						return;
					}
				}
				reset();
				Player2.hero.y += 40;// 没有跳到藤上
				Player2.hero.setAction(30, true);
				Player2.hero.velocityX = 0;
				return;
			}
			// The hero's x always follows the gripped segment, but y follows it only while the
			// vine swings, keeping grabOffset.
			Player2.hero.x = (xs[hitIndex]);
			if (swing != 0) {
				Player2.hero.y = (ys[hitIndex] + grabOffset);
			}
			if (angle >= 20) {
				int key = Player2.hero.facesRight() ? 20 : 18;
				Player2.hero.setAction(key, false);
			} else if (angle <= -20) {
				int key = Player2.hero.facesRight() ? 18 : 20;
				Player2.hero.setAction(key, false);
			} else if (angle < 10 && angle > -10
					&& Player2.hero.action != 17) {
				Player2.hero.setAction(19, false);
			}
		}

		for (int i = 0; i < count; i++) {
			int h =( 15 * i);// 图片的高度
			if (i <= hitIndex) {
				xs[i] = anchorX + GameView.mulSin(h, angle);
				ys[i] = anchorY + GameView.mulCos(h, angle);
				// Integer division makes the frame angle / 20: 45 gives 2 and -10 gives 0. A
				// negative result maps to 3 - frame, so -20 gives 4 and -50 gives 5.
				frames[i] = (angle == 0 ? 0 : angle / 20);
				if (frames[i] > 3) {
					frames[i] = 3;
				} else if (frames[i] < 0) {
					frames[i] = 3 - frames[i];
				}
			} else {
				// segments below the grip point ease toward the segment above
				dx = xs[i] - xs[i - 1];
				dy = ys[i] - 15 - ys[i - 1];

				dist = Math.abs(dx);
				// Each step leaves a lag of 4 pixels when the gap is over 4, and 1 pixel when it
				// is 2 to 4. For dx 10 the step is 6, and a zero gap gives no step.
				stepX = dist > 4 ? dist - 4 : (dist == 1) ? 1 : dist - 1;
				if(dist==0)stepX=0;
				dist = Math.abs(dy);
				stepY = dist > 2 ? dist - 2 : (dist == 1) ? 1 : dist - 1;
				if(dist==0)stepY=0;
				if (dx > 0) {
					xs[i] -= stepX;
				} else {
					xs[i] += stepX;
				}
				if (dy > 0) {
					ys[i] -= stepY;
				} else {
					ys[i] += stepY;
				}
				dist = (xs[i] - xs[i - 1]);
				if (dist < -1) {
					frames[i] = 4;
				}else{
					frames[i]=0;
				}
			}
		}
		int offset = swing > 0 ? Camera.tileWidth : -Camera.tileWidth;
		// The swing stops when the tile one tile width toward the swing and 30 pixels below the
		// grip is solid.
		if (Player2.isSolid(Camera.tileAt(xs[hitIndex] + offset, ys[hitIndex] + 30))) {
			swing = 0;
		}

		angle += swing;
		prevDir = dir;
		// dir points opposite to the angle, so adding it to swing pulls the vine back toward
		// hanging straight. At angle 0, dir is -1 unless it was reset below.
		dir = (angle < 0) ? 1 : -1;
		// On each change of side, or at angle 0, swing loses one unit. Once swing reaches 0 the
		// vine rests with angle and dir both 0.
		if (prevDir * dir < 0 || angle == 0) {// 转向
			if (swing > 0) {
				swing--;
			} else if (swing < 0) {
				swing++;
			} else {
				angle = 0;
				dir = 0;
			}
			if (swing == 0) {
				dir = 0;
				angle = 0;
			}
		}
		swing += dir;
		// The angle is capped at 50 either way, and reaching the cap kills the swing.
		if (angle > 50) {
			angle = 50;
			swing = 0;
		} else if (angle < -50) {
			angle = -50;
			swing = 0;
		}
	}

}
