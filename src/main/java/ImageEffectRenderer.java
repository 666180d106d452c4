/*
 * Renders one image through a chain of pixel effects onto a Graphics target. applyTint fills an
 * ARGB source buffer from the image, clearing a color key, and for a non-neutral tint writes a
 * tinted copy. draw then takes that pixel set through rotation or scaling, an optional box blur
 * built on summed-area tables, and a plain, additive or subtractive output step. Intermediate
 * results live in the numbered buffers array and are reused across calls. draw snapshots the six
 * params into lastParams, so the next draw redoes the rotation, scaling and blur stages only when
 * a param has changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageEffectRenderer {
	Image image;
	Graphics graphics;
	/**
	 * When false, applyTint reloads buffer 8 from image and the tint gives every visible pixel the
	 * tint's alpha; when true, buffer 8 is used as it stands and each pixel's alpha is scaled by
	 * the tint's alpha.
	 */
	boolean premultiplied;
	/**
	 * Slots: 0 tinted pixels, 8 source pixels, 1 rotated or scaled image, 2 blend result, 3
	 * blurred image, 4 to 7 summed-area tables for red, green, blue and alpha. Nothing in this
	 * class allocates slot 8, so it must hold width * height entries before applyTint runs.
	 */
	int[][] buffers = new int[9][];
	/**
	 * offsetX and offsetY are the anchor inside the unscaled image that draw places at its x, y;
	 * width and height are the source size in pixels.
	 */
	int offsetX, offsetY, width, height;
	/**
	 * [0] tint color, [1] filter (1 bilinear, 0 nearest), [2] rotation angle passed to
	 * ImageCache.sine and cosine (0 means none), [3] and [4] horizontal and vertical scale with
	 * 1024 as 1.0, [5] a counter bumped by each applyTint.
	 */
	int[] params = new int[6];
	/**
	 * Copy of params from the end of the last draw; null until the first draw, which then treats
	 * everything as changed.
	 */
	int[] lastParams;
	/**
	 * Size of the rotated bounding box held in buffer 1, reused by draws that change nothing.
	 */
	private int scaledWidth, scaledHeight;
	private int[] cornersX, cornersY;
	/**
	 * Box half-widths in pixels; blurring happens only when one of them exceeds 1.
	 */
	int blurRadiusX, blurRadiusY;
	/**
	 * 0 draws with per-pixel alpha, 1 adds the image onto the maskImage pixels under it, any other
	 * value subtracts it.
	 */
	int blendMode;
	Image maskImage;
	/**
	 * The first entry is the color key that applyTint turns into fully transparent black.
	 */
	static int[] transparentColors;

	/**
	 * Keeps the array when it is already long enough; with allocateExtra it adds 20% slack so
	 * small growth does not reallocate, e.g. 1000 becomes 1200. Returns true only when a new
	 * zero-filled array replaced the old contents.
	 */
	boolean ensureBuffer(int id, int requiredLength, boolean allocateExtra) {
		if (this.buffers[id] != null && requiredLength <= this.buffers[id].length)
			return false;
		this.buffers[id] = new int[allocateExtra ? (requiredLength * 120) / 100 : requiredLength];
		return true;
	}

	public final void applyTint(int tintColor) {
		this.params[0] = tintColor;

		int[] pixels = this.buffers[8];
		// The reload runs only when params[5] differs from the last draw's snapshot: the first
		// tint after a draw reuses buffer 8, while a second tint before the next draw reloads it.
		if (!this.premultiplied && (this.lastParams == null || this.params[5] != this.lastParams[5])) {
			this.image.getRGB(pixels, 0, this.width, 0, 0, this.width, this.height);
			int length = this.width * this.height;
			// Pixels exactly equal to the key become 0 so every later stage treats them as
			// transparent.
			int transparentColor = transparentColors[0];
			while (--length >= 0) {
				if (pixels[length] == transparentColor) {
					pixels[length] = 0;
				}
			}
		}

		// a neutral tint (0xFF808080) leaves the source pixels untouched
		if (tintColor != -8355712) {
			ensureBuffer(0, this.width * this.height, false);
			int[] output = this.buffers[0];
			int alpha = tintColor & 0xFF000000;

			// Each tint channel becomes a signed offset of twice its distance from 0x80 at that
			// channel's bit position: 0x00 gives -256 (channel forced to 0), 0x80 gives 0, 0xFF
			// gives 254, raised to 255 so a full tint saturates even a zero channel.
			int tintR = (tintColor & 0xFF0000) - 0x800000 << 1;
			if (tintR == 0xFE0000)
				tintR = 0xFF0000;

			int tintG = (tintColor & 0xFF00) - 0x8000 << 1;
			if (tintG == 0xFE00)
				tintG = 0xFF00;

			int tintB = (tintColor & 0xFF) - 0x80 << 1;
			if (tintB == 0xFE)
				tintB = 0xFF;

			int length;

			// Fully transparent pixels stay 0; every other pixel takes the tint's alpha in place
			// of its own, with channels clamped to 0..255.
			if (!this.premultiplied) {
				length = this.width * this.height;
				while (--length >= 0) {
					int pixel = pixels[length];
					if ((pixel & 0xFF000000) == 0) {
						output[length] = 0;
					} else {
						int r = (pixel & 0xFF0000) + tintR;
						r = r > 0xFF0000 ? 0xFF0000 : (r < 0 ? 0 : r);
						int g = (pixel & 0xFF00) + tintG;
						g = g > 65280 ? 65280 : (g < 0 ? 0 : g);
						int b = (pixel & 0xFF) + tintB;
						b = b > 255 ? 255 : (b < 0 ? 0 : b);
						output[length] = alpha | r | g | b;
					}
				}
			} else {
				// Output alpha is pixel alpha times opacity over 256; 255 is taken as 256 so an
				// opaque tint keeps alpha exactly. Example: alpha 200 and opacity 128 give 25600,
				// which after the shift by 16 leaves 100 in the top byte.
				int opacity = alpha >>> 24;
				if (opacity == 255) {
					opacity = 256;
				}
				int opacityShifted = opacity << 16;
				length = this.width * this.height;
				while (--length >= 0) {
					int pixel = pixels[length];
					int r = (pixel & 0xFF0000) + tintR;
					r = r > 0xFF0000 ? 0xFF0000 : (r < 0 ? 0 : r);
					int g = (pixel & 0xFF00) + tintG;
					g = g > 65280 ? 65280 : (g < 0 ? 0 : g);
					int b = (pixel & 0xFF) + tintB;
					b = b > 255 ? 255 : (b < 0 ? 0 : b);
					int pixelAlpha = pixel >>> 24;
					int combined = (r | g | b) & 0xFFFFFF;
					output[length] = ((pixelAlpha * opacityShifted) & 0xFF000000) | combined;
				}
			}
		}
		// Bumping the counter makes the next draw see a change and rebuild its cached stages.
		this.params[5]++;
	}

	/**
	 * Must match the choice applyTint made: tinted output for a non-neutral params[0], otherwise
	 * the source pixels.
	 */
	private int[] currentBuffer() {
		return params[0] != -8355712 ? buffers[0] : buffers[8];
	}

	/**
	 * Places the processed image so the anchor lands at (x, y). Each stage reads the previous
	 * stage's buffer and writes its own, so an unchanged draw reuses the buffers left by the last
	 * one.
	 */
	public final void draw(Graphics g, int x, int y) {
		boolean changed = true;
		if (this.lastParams != null) {
			changed = false;
			for (int i = 6; --i >= 0;) {
				if (lastParams[i] != params[i]) {
					changed = true;
					break;
				}
			}
		} else
			this.lastParams = new int[6];

		int width = this.width;
		// Scale 1024 is 1:1, so width 100 at scale 512 gives 50; the minimum of 1 keeps the step
		// divisions below away from zero.
		int scaledW = this.width * this.params[3] >> 10;
		if (scaledW <= 0)
			scaledW = 1;
		int height = this.height;
		int scaledH = this.height * this.params[4] >> 10;
		if (scaledH <= 0)
			scaledH = 1;
		int offX = this.offsetX;
		int offY = this.offsetY;
		int[] secondaryBuffer = this.currentBuffer();
		int primaryBuffer;
		// A nonzero angle takes the rotation path, which also applies the scale; the plain scaling
		// path runs only for angle 0 with a scale other than 1024.
		if ((primaryBuffer = this.params[2]) != 0) {
			if (changed) {
				int newWidth = this.width * this.params[3] >> 10;
				if ((this.height * this.params[4] >> 10) > newWidth)
					newWidth = this.height * this.params[4] >> 10;
				// side of a square that holds the image at any angle (362 / 256 ~ sqrt(2))
				int buffer1Length = ((newWidth * 362) >> 8) + 2;
				this.ensureBuffer(1, buffer1Length * buffer1Length, true);
				if (this.cornersY == null) {
					this.cornersX = new int[4];
					this.cornersY = new int[4];
				}
				secondaryBuffer = this.currentBuffer();
				int[] buffer1 = this.buffers[1];

				int sinAngle = ImageCache.sine(primaryBuffer);
				int cosAngle = ImageCache.cosine(primaryBuffer);
				int w = this.width;
				int h = this.height;
				// Corners use doubled coordinates centred on the image, running from -w*scale to
				// +w*scale, so no half pixel is lost.
				int minX = -w * this.params[3] >> 10;
				int maxX = minX + ((w << 1) * this.params[3] >> 10);
				int minY = -h * this.params[4] >> 10;
				int maxY = minY + ((h << 1) * this.params[4] >> 10);

				this.cornersX[0] = minX * cosAngle - minY * sinAngle;
				this.cornersY[0] = minY * cosAngle + minX * sinAngle;
				this.cornersX[1] = maxX * cosAngle - minY * sinAngle;
				this.cornersY[1] = minY * cosAngle + maxX * sinAngle;
				this.cornersX[2] = maxX * cosAngle - maxY * sinAngle;
				this.cornersY[2] = maxY * cosAngle + maxX * sinAngle;
				this.cornersX[3] = minX * cosAngle - maxY * sinAngle;
				this.cornersY[3] = maxY * cosAngle + minX * sinAngle;

				int maxXVal = Integer.MIN_VALUE;
				int maxYVal = Integer.MIN_VALUE;
				int minXVal = Integer.MAX_VALUE;
				int minYVal = Integer.MAX_VALUE;

				for (int i = 4; --i >= 0;) {
					if (this.cornersX[i] > maxXVal)
						maxXVal = this.cornersX[i];
					if (this.cornersX[i] < minXVal)
						minXVal = this.cornersX[i];
					if (this.cornersY[i] > maxYVal)
						maxYVal = this.cornersY[i];
					if (this.cornersY[i] < minYVal)
						minYVal = this.cornersY[i];
				}
				// Dropping the fraction bits gives the box in destination pixels; the +1 keeps the
				// far edge, and a zero size becomes 1.
				minXVal >>= 16;
				minYVal >>= 16;
				maxXVal >>= 16;
				maxYVal >>= 16;
				maxXVal++;
				maxYVal++;
				this.scaledWidth = maxXVal - minXVal;
				if (this.scaledWidth == 0)
					this.scaledWidth = 1;
				this.scaledHeight = maxYVal - minYVal;
				if (this.scaledHeight == 0)
					this.scaledHeight = 1;

				int newW = this.scaledWidth;
				int negSin = ImageCache.sine(-primaryBuffer);
				int negCos = ImageCache.cosine(-primaryBuffer);

				// source steps per destination row and per destination column
				int rowStepX = (negSin << 10) / this.params[3];
				int colStepY = (negSin << 10) / this.params[4];
				int colStepX = (negCos << 10) / this.params[3];
				int rowStepY = (negCos << 10) / this.params[4];

				// Source position of the box's top-left pixel with 15 fraction bits (index =
				// coordinate >> 15); w << 14 adds half the image so rotation turns about the
				// centre.
				int startX = minXVal * colStepX - minYVal * rowStepX + (w << 14);
				int startY = minYVal * rowStepY + minXVal * colStepY + (h << 14);

				boolean bilinear = this.params[1] == 1;
				// Bilinear accepts coordinates down to -1 pixel (-32768) so edge pixels fade out
				// rather than being cut off.
				int border = bilinear ? -32768 : 0;
				int offset = 0;
				boolean anyVisible = false;

				int currentNewHeight = this.scaledHeight;
				while (--currentNewHeight >= 0) {
					int rowStartX = startX;
					int rowStartY = startY;
					startX -= rowStepX;
					startY += rowStepY;

					int leftClip = 0;
					int rightClip = 0;
					int axis = 0;
					// For the x axis, then the y axis, count the leading and trailing columns
					// whose coordinate falls outside [border, limit << 15), keeping the larger
					// count; the loop stops once a count covers the whole row.
					do {
						if (axis >= 2)
							break;

						int leftClipAxis = 0;
						int rightClipAxis = 0;
						int startCoord = rowStartX;
						int step = colStepX;
						int limit = w;
						if (axis == 1) {
							startCoord = rowStartY;
							step = colStepY;
							limit = h;
						}

						int maxBounds = limit << 15;
						int pointAtMax;

						// If the step moves inward, the clip is the steps needed to reach border,
						// rounded down and then corrected up. Example: start -100000, border 0,
						// step 30000 gives 3; -100000 + 90000 is still below 0, so 4. Otherwise
						// the whole row is out.
						if (startCoord < border) {
							leftClipAxis = newW;
							if (step > 0) {
								leftClipAxis = -(startCoord - border) / step;
								pointAtMax = startCoord + (leftClipAxis * step);
								if (pointAtMax < border)
									leftClipAxis++;
							}
						} else if (startCoord >= maxBounds) {
							leftClipAxis = newW;
							if (step < 0) {
								leftClipAxis = (startCoord - maxBounds) / -step;
								pointAtMax = startCoord + (leftClipAxis * step);
								if (pointAtMax >= maxBounds)
									leftClipAxis++;
							}
						}

						// Coordinate of the row's last column; the trailing clip counts back from
						// it the same way.
						pointAtMax = startCoord + ((newW * step) - step);
						if (pointAtMax < border) {
							rightClipAxis = newW;
							if (step < 0) {
								rightClipAxis = (pointAtMax - border) / step;
								if (pointAtMax - (rightClipAxis * step) < border)
									rightClipAxis++;
							}
						} else if (pointAtMax >= maxBounds) {
							rightClipAxis = newW;
							if (step > 0) {
								rightClipAxis = (pointAtMax - maxBounds) / step;
								if (pointAtMax - (rightClipAxis * step) >= maxBounds)
									rightClipAxis++;
							}
						}

						if (rightClipAxis > rightClip) {
							rightClip = rightClipAxis;
							if (rightClipAxis >= newW) {
								rightClip = newW;
								break;
							}
						}

						if (leftClipAxis <= leftClip) {
							axis++;
							continue;
						}
						leftClip = leftClipAxis;
						if (leftClipAxis < newW) {
							axis++;
							continue;
						}
						leftClip = newW;
						break;
					} while (true);

					// A fully clipped row before any visible row is dropped without advancing
					// offset, trimming blank rows off the top; one after visible rows removes
					// itself and every row below, ending the loop.
					if (leftClip + rightClip >= newW) {
						if (!anyVisible) {
							this.scaledHeight--;
							continue;
						}
						this.scaledHeight -= currentNewHeight + 1;
						break;
					}

					if (leftClip != 0) {
						rowStartX += leftClip * colStepX;
						rowStartY += leftClip * colStepY;
					}
					anyVisible = true;

					int endOffset = offset + newW;
					int leftEdgeOffset = leftClip + offset;
					int rightEdgeOffset = endOffset - rightClip;

					while (offset < leftEdgeOffset) {
						buffer1[offset++] = 0;
					}

					if (!bilinear) {
						while (offset < rightEdgeOffset) {
							// The integer parts of the coordinates index the w-wide source row by
							// row.
							buffer1[offset++] = secondaryBuffer[(rowStartX >> 15) + (rowStartY >> 15) * w];
							rowStartX += colStepX;
							rowStartY += colStepY;
						}
					} else {
						while (offset < rightEdgeOffset) {
							// Shifting by 7 turns 15 fraction bits into the 8 that sampleBilinear
							// receives here and in the scaling path.
							buffer1[offset++] = ImageCache.sampleBilinear(secondaryBuffer, rowStartX >> 7, rowStartY >> 7, w, h);
							rowStartX += colStepX;
							rowStartY += colStepY;
						}
					}
					while (offset < endOffset) {
						buffer1[offset++] = 0;
					}
				}
			}
			int sinAngle = ImageCache.sine(primaryBuffer);
			int cosAngle = ImageCache.cosine(primaryBuffer);
			// Anchor in doubled coordinates relative to the centre, scaled and rotated like the
			// corners, then shifted by half the box: an anchor at the image centre gives cornerX 0
			// and offX = scaledWidth / 2.
			int cornerX = (this.offsetX << 1) - this.width;
			int cornerY = (this.offsetY << 1) - this.height;
			int scaledCornerX = cornerX * this.params[3] >> 10;
			int scaledCornerY = cornerY * this.params[4] >> 10;
			width = this.scaledWidth;
			height = this.scaledHeight;
			offX = (scaledCornerX * cosAngle - scaledCornerY * sinAngle + (width << 15)) >> 16;
			offY = (scaledCornerY * cosAngle + scaledCornerX * sinAngle + (height << 15)) >> 16;
			secondaryBuffer = this.buffers[1];
		} else if (this.params[3] != 1024 || this.params[4] != 1024) {
			this.ensureBuffer(1, scaledW * scaledH, true);
			int[] scaledBuffer = this.buffers[1];
			if (changed) {
				// Source step per output pixel with 10 fraction bits: width 100 into 50 pixels
				// gives 2048, two source pixels.
				int xStep = (this.width << 10) / scaledW;
				int yStep = (this.height << 10) / scaledH;
				int destIdx = 0;
				int sampleIdxY = 0;
				if (this.params[1] == 0) {
					int yLimit = scaledH;
					while (--yLimit >= 0) {
						// Starts at the linear index of the source row, so rowStart >> 10
						// addresses the pixel directly as x advances.
						int rowStart = (sampleIdxY >> 10) * this.width << 10;
						int xLimit = scaledW;
						while (--xLimit >= 0) {
							scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
							rowStart += xStep;
							// unrolled: eight more pixels per pass
							if (xLimit > 8) {
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								scaledBuffer[destIdx++] = secondaryBuffer[rowStart >> 10];
								rowStart += xStep;
								xLimit -= 8;
							}
						}
						sampleIdxY += yStep;
					}
				} else {
					int yLimit;
					for (yLimit = scaledH; --yLimit >= 0;) {
						int sampleIdxX = 0;
						// Dropping 2 of the 10 fraction bits gives the 8 that sampleBilinear
						// receives.
						int currentYInt = sampleIdxY >> 2;
						int limitX = scaledW;
						while (--limitX >= 0) {
							scaledBuffer[destIdx++] = ImageCache.sampleBilinear(secondaryBuffer, sampleIdxX >> 2, currentYInt, this.width, this.height);
							sampleIdxX += xStep;
						}
						sampleIdxY += yStep;
					}
				}
			}
			secondaryBuffer = scaledBuffer;
			width = scaledW;
			height = scaledH;
			// The anchor scales with the image so it marks the same spot of the scaled picture.
			offX = offX * this.params[3] >> 10;
			offY = offY * this.params[4] >> 10;
		}

		// Blur runs on change when a radius exceeds 1, and a draw with no change reuses buffer 3;
		// the other radius is raised to at least 1 so its box spans three pixels.
		if (changed && (this.blurRadiusX > 1 || this.blurRadiusY > 1)) {
			int radX = this.blurRadiusX;
			int radY = this.blurRadiusY;
			int[] inputOutput = secondaryBuffer;

			if (radX < 1) {
				radX = 1;
			}
			if (radY < 1) {
				radY = 1;
			}

			int boxSize = width * height;

			this.ensureBuffer(3, boxSize, true);
			this.ensureBuffer(7, boxSize, true);
			this.ensureBuffer(4, boxSize, true);
			this.ensureBuffer(5, boxSize, true);
			this.ensureBuffer(6, boxSize, true);

			// summed-area table of the alpha channel
			int[] alphaIntegral = this.buffers[7];
			// Entry (x, y) is the alpha sum over all pixels at or above row y and at or left of
			// column x: the first row is a running sum, and later rows use left + above -
			// above-left.
			alphaIntegral[0] = inputOutput[0] >>> 24;
			int i = 1;
			for (; i < width; i++) {
				alphaIntegral[i] = (inputOutput[i] >>> 24) + alphaIntegral[i - 1];
			}
			int row = height;
			while (--row >= 1) {
				alphaIntegral[i] = (inputOutput[i] >>> 24) + alphaIntegral[i - width];
				i++;
				int rowEnd = i + width - 1;
				for (; i < rowEnd; i++) {
					alphaIntegral[i] = (inputOutput[i] >>> 24) + alphaIntegral[i - 1] - alphaIntegral[i - width - 1] + alphaIntegral[i - width];
				}
			}

			// summed-area tables of green (buffer 5) and red (buffer 4)
			for (int channelIndex = 1; channelIndex <= 2; ++channelIndex) {
				// channel is the bit shift, 8 for green and 16 for red.
				int channel = channelIndex << 3;
				int[] channelSum = this.buffers[5];

				if (channelIndex == 2) {
					channelSum = this.buffers[4];
				}

				channelSum[0] = inputOutput[0] >>> channel & 0xFF;
				int j = 1;
				for (; j < width; j++) {
					channelSum[j] = (inputOutput[j] >>> channel & 0xFF) + channelSum[j - 1];
				}
				int channelRow = height;
				while (--channelRow >= 1) {
					channelSum[j] = (inputOutput[j] >>> channel & 0xFF) + channelSum[j - width];
					j++;
					int rowEnd = j + width - 1;
					for (; j < rowEnd; j++) {
						channelSum[j] = (inputOutput[j] >>> channel & 0xFF) + channelSum[j - 1] - channelSum[j - width - 1] + channelSum[j - width];
					}
				}
			}

			// summed-area table of the blue channel
			int[] blueIntegral = this.buffers[6];
			blueIntegral[0] = inputOutput[0] & 255;
			int k = 1;
			for (; k < width; k++) {
				blueIntegral[k] = (inputOutput[k] & 255) + blueIntegral[k - 1];
			}
			int blueRow = height;
			while (--blueRow >= 1) {
				blueIntegral[k] = (inputOutput[k] & 255) + blueIntegral[k - width];
				k++;
				int rowEnd = k + width - 1;
				for (; k < rowEnd; k++) {
					blueIntegral[k] = (inputOutput[k] & 255) + blueIntegral[k - 1] - blueIntegral[k - width - 1] + blueIntegral[k - width];
				}
			}

			int[] blurred = this.buffers[3];
			// Reciprocal of the box area with 16 fraction bits, so a multiply and shift replace a
			// division; radii 2 and 1 give a 5 by 3 box and 65536 / 15 = 4369.
			int norm = 65536 / (((radX << 1) + 1) * ((radY << 1) + 1));

			alphaIntegral = this.buffers[7];
			int[] redIntegral = this.buffers[4];
			int[] greenIntegral = this.buffers[5];
			blueIntegral = this.buffers[6];

			int dest = 0;
			for (int py = 0; py < height; py++) {
				// Windows are clamped to the image, so near edges fewer pixels are summed while
				// norm stays the same.
				int top = py - radY;
				if (top < 0) {
					top = 0;
				}

				int bottom = py + radY;
				if (bottom >= height) {
					bottom = height - 1;
				}

				int topOffset = top * width;
				int bottomOffset = bottom * width;

				for (int px = 0; px < width; px++) {
					int left = px - radX;
					if (left < 0) {
						left = 0;
					}

					int right = px + radX;
					if (right >= width) {
						right = width - 1;
					}

					int bottomRight = right + bottomOffset;
					int topLeft = left + topOffset;
					int bottomLeft = left + bottomOffset;
					int topRight = right + topOffset;

					// The four-corner difference is the sum over rows top+1..bottom and columns
					// left+1..right; times norm, shifted by 16, gives the average.
					blurred[dest] = (alphaIntegral[bottomRight] + alphaIntegral[topLeft] - alphaIntegral[bottomLeft] - alphaIntegral[topRight]) * norm >> 16 << 24;
					// For red the average already sits in bits 16 to 23 after the multiply, so the
					// mask keeps it there without a shift.
					blurred[dest] |= (redIntegral[bottomRight] + redIntegral[topLeft] - redIntegral[bottomLeft] - redIntegral[topRight]) * norm & 0xFF0000;
					blurred[dest] |= (greenIntegral[bottomRight] + greenIntegral[topLeft] - greenIntegral[bottomLeft] - greenIntegral[topRight]) * norm >> 16 << 8;
					blurred[dest++] |= (blueIntegral[bottomRight] + blueIntegral[topLeft] - blueIntegral[bottomLeft] - blueIntegral[topRight]) * norm >> 16;
				}
			}

			secondaryBuffer = blurred;
		} else if (this.blurRadiusX > 1 || this.blurRadiusY > 1) {
			secondaryBuffer = this.buffers[3];
		}

		int drawX = x - offX;
		int drawY = y - offY;
		int[] renderBuffer2 = secondaryBuffer;
		Graphics targetG = g;
		// Mode 0 lets drawRGB blend by alpha; the other modes mix against maskImage by hand and
		// draw the result opaque.
		if (this.blendMode == 0) {
			targetG.drawRGB(renderBuffer2, 0, width, drawX, drawY, width, height, true);
		} else {
			int mWidth = this.maskImage.getWidth();
			// Nothing is drawn when the image does not overlap maskImage.
			if (drawX < mWidth && drawX + width > 0) {
				int mHeight = this.maskImage.getHeight();
				if (drawY < mHeight && drawY + height > 0) {
					this.ensureBuffer(2, width * height, true);
					int[] maskBuffer = this.buffers[2];

					// Intersect with maskImage so getRGB reads only inside it; the offset puts the
					// read at the matching place in the width-wide buffer.
					int srcLeft = drawX;
					if (drawX < 0) {
						srcLeft = 0;
					}
					int srcRight = drawX + width;
					if (srcRight > mWidth) {
						srcRight -= srcRight - mWidth;
					}
					int srcTop = drawY;
					if (drawY < 0) {
						srcTop = 0;
					}
					int srcBottom = drawY + height;
					if (srcBottom > mHeight) {
						srcBottom -= srcBottom - mHeight;
					}
					this.maskImage.getRGB(maskBuffer, (srcLeft - drawX) + (srcTop - drawY) * width, width, srcLeft, srcTop, srcRight - srcLeft, srcBottom - srcTop);
					int maskLength;
					if (this.blendMode == 1) {
						// additive blend onto the background
						maskLength = width * height;
						while (--maskLength >= 0) {
							int maskPixel = maskBuffer[maskLength];
							int imgPixel = renderBuffer2[maskLength];
							int alpha = imgPixel >>> 24;
							// Red and blue are scaled by alpha in one multiply, as each product
							// fits below the next channel; green is done alone. Example: alpha 128
							// on red 200 gives 100, added to the background and capped at 255.
							int blendRB = ((imgPixel & 0xFF00FF) * alpha >> 8) & 0xFF00FF;
							int r = (maskPixel & 0xFF0000) + (blendRB & 0xFF0000);
							if (r > 0xFF0000) {
								r = 0xFF0000;
							}
							int green = (maskPixel & 0xFF00) + (((imgPixel & 0xFF00) * alpha >> 8) & 0xFF00);
							if (green > 65280) {
								green = 65280;
							}
							int b = (maskPixel & 0xFF) + (blendRB & 0xFF);
							if (b > 255) {
								b = 255;
							}
							maskBuffer[maskLength] = r | green | b;
						}
					} else {
						// subtractive blend onto the background
						maskLength = width * height;
						while (--maskLength >= 0) {
							int maskPixel = maskBuffer[maskLength];
							int imgPixel = renderBuffer2[maskLength];
							int alpha = imgPixel >>> 24;
							int blendRB = ((imgPixel & 0xFF00FF) * alpha >> 8) & 0xFF00FF;
							int r = (maskPixel & 0xFF0000) - (blendRB & 0xFF0000);
							if (r < 0) {
								r = 0;
							}
							int green = (maskPixel & 0xFF00) - (((imgPixel & 0xFF00) * alpha >> 8) & 0xFF00);
							if (green < 0) {
								green = 0;
							}
							int b = (maskPixel & 0xFF) - (blendRB & 0xFF);
							if (b < 0) {
								b = 0;
							}
							maskBuffer[maskLength] = r | green | b;
						}
					}
					// Drawn without alpha, since the result already merges image and background.
					targetG.drawRGB(maskBuffer, 0, width, drawX, drawY, width, height, false);
				}
			}
		}

		// Snapshot so the next draw and applyTint can tell which params changed.
		int paramIndex = 6;
		while (--paramIndex >= 0) {
			this.lastParams[paramIndex] = this.params[paramIndex];
		}
	}
}
