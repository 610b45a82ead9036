/*
 * Defines app-wide vector icons as top-level ImageVector values. Each one is built once, when the
 * file's values are first used, from an ImageVector.Builder and one filled path. Every path fills
 * with solid black, so the colour shown on screen depends on any tint the drawing code applies.
 * Paths are made of subpaths, each begun with moveTo and ended with close(). Where one subpath
 * sits inside another, the inner one is cut out as a hole, either by winding in the opposite
 * direction or by an even-odd fill.
 */
package ro.priretro.pravila.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * A solid five-pointed star on a 24-unit viewport; the path alternates between the five outer tips
 * and the five inner notches.
 */
val StarIcon: ImageVector =
	ImageVector.Builder(
		name = "Star",
		defaultWidth = 24.dp,
		defaultHeight = 24.dp,
		viewportWidth = 24f,
		viewportHeight = 24f,
	).apply {
		path(fill = SolidColor(Color.Black)) {
			// Starts at the notch under the top point, at (12, 17.27), then runs clockwise round
			// the bottom-right tip first.
			moveTo(12f, 17.27f)
			lineTo(18.18f, 21f)
			lineTo(16.54f, 13.97f)
			lineTo(22f, 9.24f)
			lineTo(14.81f, 8.63f)
			lineTo(12f, 2f)
			lineTo(9.19f, 8.63f)
			lineTo(2f, 9.24f)
			lineTo(7.46f, 13.97f)
			lineTo(5.82f, 21f)
			close()
		}
	}.build()

/**
 * The outline version of the star, made of an outer star and a smaller inner star with the same
 * points.
 */
val StarBorderIcon: ImageVector =
	ImageVector.Builder(
		name = "StarBorder",
		defaultWidth = 24.dp,
		defaultHeight = 24.dp,
		viewportWidth = 24f,
		viewportHeight = 24f,
	).apply {
		path(fill = SolidColor(Color.Black)) {
			moveTo(22f, 9.24f)
			lineTo(14.81f, 8.62f)
			lineTo(12f, 2f)
			lineTo(9.19f, 8.63f)
			lineTo(2f, 9.24f)
			lineTo(7.46f, 13.97f)
			lineTo(5.82f, 21f)
			lineTo(12f, 17.27f)
			lineTo(18.18f, 21f)
			lineTo(16.55f, 13.97f)
			close()

			// This inner star runs the opposite way to the outer one (bottom, left, top, right),
			// so the default non-zero fill leaves it empty and only a band about 2 units wide is
			// painted.
			moveTo(12f, 15.4f)
			lineTo(8.24f, 17.67f)
			lineTo(9.24f, 13.39f)
			lineTo(5.92f, 10.51f)
			lineTo(10.3f, 10.13f)
			lineTo(12f, 6.1f)
			lineTo(13.71f, 10.14f)
			lineTo(18.09f, 10.52f)
			lineTo(14.77f, 13.4f)
			lineTo(15.77f, 17.68f)
			close()
		}
	}.build()

/**
 * A head-and-shoulders figure with two arcs beside it. Its default size is 32 dp on a 24-unit
 * viewport, so each unit is drawn about 1.33 dp.
 */
val NarratorTalkIcon: ImageVector =
	ImageVector.Builder(
		name = "NarratorTalk",
		defaultWidth = 32.dp,
		defaultHeight = 32.dp,
		viewportWidth = 24f,
		viewportHeight = 24f,
	).apply {
		path(fill = SolidColor(Color.Black)) {
			// The head is a circle made of cubic curves, centred near (9, 8). The shoulders widen
			// down to a flat base running from x 4 to x 14 at y 18.
			moveTo(9f, 4f)
			curveTo(6.79f, 4f, 5f, 5.79f, 5f, 8f)
			curveTo(5f, 9.45f, 5.77f, 10.72f, 6.92f, 11.42f)
			curveTo(5.18f, 12.17f, 4f, 13.9f, 4f, 15.9f)
			verticalLineTo(18f)
			horizontalLineTo(14f)
			verticalLineTo(15.9f)
			curveTo(14f, 13.9f, 12.82f, 12.17f, 11.08f, 11.42f)
			curveTo(12.23f, 10.72f, 13f, 9.45f, 13f, 8f)
			curveTo(13f, 5.79f, 11.21f, 4f, 9f, 4f)
			close()

			// Each arc is a closed band about 2 units thick: an outer curve, a straight step
			// inward (such as the one from (16.25, 12.99) to (14.84, 11.58)), then an inner curve
			// back.
			moveTo(16.25f, 6.25f)
			curveTo(17.15f, 7.15f, 17.65f, 8.35f, 17.65f, 9.62f)
			curveTo(17.65f, 10.89f, 17.15f, 12.09f, 16.25f, 12.99f)
			lineTo(14.84f, 11.58f)
			curveTo(15.36f, 11.06f, 15.65f, 10.36f, 15.65f, 9.62f)
			curveTo(15.65f, 8.88f, 15.36f, 8.18f, 14.84f, 7.66f)
			close()

			moveTo(19.08f, 3.42f)
			curveTo(20.73f, 5.07f, 21.65f, 7.27f, 21.65f, 9.62f)
			curveTo(21.65f, 11.97f, 20.73f, 14.17f, 19.08f, 15.82f)
			lineTo(17.67f, 14.41f)
			curveTo(18.94f, 13.14f, 19.65f, 11.44f, 19.65f, 9.62f)
			curveTo(19.65f, 7.8f, 18.94f, 6.1f, 17.67f, 4.83f)
			close()
		}
	}.build()

/**
 * Two upright bars, each 4 units wide and 14 tall (y 5 to 19), with a 4-unit gap between them.
 */
val NarratorPauseIcon: ImageVector =
	ImageVector.Builder(
		name = "NarratorPause",
		defaultWidth = 24.dp,
		defaultHeight = 24.dp,
		viewportWidth = 24f,
		viewportHeight = 24f,
	).apply {
		path(fill = SolidColor(Color.Black)) {
			moveTo(6f, 5f)
			horizontalLineTo(10f)
			verticalLineTo(19f)
			horizontalLineTo(6f)
			close()

			moveTo(14f, 5f)
			horizontalLineTo(18f)
			verticalLineTo(19f)
			horizontalLineTo(14f)
			close()
		}
	}.build()

/**
 * A page with a folded corner and a star badge. Its viewport is 1079 by 1081 units rather than 24,
 * and its default size is still 24 dp, so the coordinates are scaled down by about 45.
 */
val DocumentFavoriteIcon: ImageVector =
	ImageVector.Builder(
		name = "DocumentFavorite",
		defaultWidth = 24.dp,
		defaultHeight = 24.dp,
		viewportWidth = 1079f,
		viewportHeight = 1081f,
	).apply {
		// With EvenOdd, a region covered by two subpaths is not filled. The star that begins at
		// (757, 696) lies wholly inside the round badge, which spans x 516–1002 and y 591–1077, so
		// the star shows as a cut-out.
		path(fill = SolidColor(Color.Black), fillAlpha = 1f, pathFillType = PathFillType.EvenOdd) {
			moveTo(733f, 591f)
			lineTo(685f, 601f)
			lineTo(641f, 620f)
			lineTo(604f, 645f)
			lineTo(566f, 684f)
			lineTo(546f, 714f)
			lineTo(525f, 763f)
			lineTo(516f, 806f)
			lineTo(516f, 861f)
			lineTo(525f, 905f)
			lineTo(544f, 950f)
			lineTo(570f, 989f)
			lineTo(604f, 1023f)
			lineTo(639f, 1047f)
			lineTo(688f, 1068f)
			lineTo(735f, 1077f)
			lineTo(793f, 1076f)
			lineTo(829f, 1068f)
			lineTo(875f, 1049f)
			lineTo(916f, 1021f)
			lineTo(951f, 985f)
			lineTo(974f, 950f)
			lineTo(994f, 901f)
			lineTo(1002f, 861f)
			lineTo(1002f, 808f)
			lineTo(992f, 760f)
			lineTo(974f, 718f)
			lineTo(947f, 678f)
			lineTo(915f, 646f)
			lineTo(875f, 619f)
			lineTo(833f, 601f)
			lineTo(784f, 591f)
			close()

			// The page outline runs round the outer edge and back along the inner edge as one
			// subpath, leaving a hollow band.
			moveTo(171f, 5f)
			lineTo(144f, 16f)
			lineTo(112f, 40f)
			lineTo(89f, 72f)
			lineTo(76f, 113f)
			lineTo(75f, 847f)
			lineTo(80f, 880f)
			lineTo(96f, 913f)
			lineTo(120f, 941f)
			lineTo(153f, 962f)
			lineTo(181f, 971f)
			lineTo(477f, 973f)
			lineTo(457f, 921f)
			lineTo(200f, 921f)
			lineTo(181f, 917f)
			lineTo(160f, 906f)
			lineTo(143f, 889f)
			lineTo(133f, 872f)
			lineTo(127f, 848f)
			lineTo(127f, 127f)
			lineTo(134f, 99f)
			lineTo(149f, 77f)
			lineTo(176f, 58f)
			lineTo(205f, 52f)
			lineTo(531f, 52f)
			lineTo(534f, 55f)
			lineTo(535f, 209f)
			lineTo(542f, 239f)
			lineTo(554f, 266f)
			lineTo(584f, 300f)
			lineTo(629f, 324f)
			lineTo(683f, 333f)
			lineTo(778f, 333f)
			lineTo(780f, 521f)
			lineTo(831f, 529f)
			lineTo(830f, 269f)
			lineTo(620f, 38f)
			lineTo(583f, 2f)
			lineTo(192f, 1f)
			close()

			moveTo(757f, 696f)
			lineTo(766f, 700f)
			lineTo(799f, 776f)
			lineTo(881f, 783f)
			lineTo(887f, 791f)
			lineTo(822f, 851f)
			lineTo(841f, 930f)
			lineTo(835f, 939f)
			lineTo(759f, 896f)
			lineTo(693f, 936f)
			lineTo(681f, 938f)
			lineTo(677f, 930f)
			lineTo(695f, 850f)
			lineTo(631f, 792f)
			lineTo(637f, 783f)
			lineTo(719f, 776f)
			lineTo(751f, 702f)
			close()

			// The three text lines sit inside the hollow page. The lower two end in slanted edges
			// near the badge.
			moveTo(269f, 420f)
			lineTo(275f, 439f)
			lineTo(291f, 448f)
			lineTo(615f, 448f)
			lineTo(631f, 440f)
			lineTo(638f, 423f)
			lineTo(631f, 404f)
			lineTo(613f, 396f)
			lineTo(292f, 396f)
			lineTo(275f, 405f)
			close()

			moveTo(588f, 81f)
			lineTo(770f, 277f)
			lineTo(770f, 281f)
			lineTo(669f, 280f)
			lineTo(634f, 270f)
			lineTo(609f, 252f)
			lineTo(595f, 232f)
			lineTo(587f, 205f)
			close()

			moveTo(269f, 577f)
			lineTo(276f, 593f)
			lineTo(290f, 600f)
			lineTo(551f, 600f)
			lineTo(613f, 556f)
			lineTo(597f, 548f)
			lineTo(294f, 548f)
			lineTo(277f, 555f)
			lineTo(270f, 565f)
			close()

			moveTo(269f, 729f)
			lineTo(277f, 746f)
			lineTo(295f, 753f)
			lineTo(455f, 753f)
			lineTo(475f, 702f)
			lineTo(293f, 701f)
			lineTo(274f, 711f)
			close()
		}
	}.build()

/**
 * Four L-shaped corner brackets, each 5 units long and 2 units thick, in a 24-unit square.
 */
val FullscreenIcon: ImageVector =
	ImageVector.Builder(
		name = "Fullscreen",
		defaultWidth = 24.dp,
		defaultHeight = 24.dp,
		viewportWidth = 24f,
		viewportHeight = 24f,
	).apply {
		path(
			fill = SolidColor(Color.Black),
			stroke = null,
		) {
			moveTo(5f, 5f)
			horizontalLineTo(10f)
			verticalLineTo(7f)
			horizontalLineTo(7f)
			verticalLineTo(10f)
			horizontalLineTo(5f)
			close()
			moveTo(14f, 5f)
			horizontalLineTo(19f)
			verticalLineTo(10f)
			horizontalLineTo(17f)
			verticalLineTo(7f)
			horizontalLineTo(14f)
			close()
			moveTo(17f, 17f)
			verticalLineTo(14f)
			horizontalLineTo(19f)
			verticalLineTo(19f)
			horizontalLineTo(14f)
			verticalLineTo(17f)
			close()
			moveTo(7f, 17f)
			horizontalLineTo(10f)
			verticalLineTo(19f)
			horizontalLineTo(5f)
			verticalLineTo(14f)
			horizontalLineTo(7f)
			close()
		}
	}.build()

/**
 * A gear: one outer subpath traces the teeth with lines and curves, then a circular hole is cut
 * from it.
 */
val SettingsIcon: ImageVector =
	ImageVector.Builder(
		name = "Settings",
		defaultWidth = 24.dp,
		defaultHeight = 24.dp,
		viewportWidth = 24f,
		viewportHeight = 24f,
	).apply {
		path(
			fill = SolidColor(Color.Black),
			stroke = null,
		) {
			moveTo(19.43f, 12.98f)
			curveTo(19.47f, 12.66f, 19.5f, 12.34f, 19.5f, 12f)
			curveTo(19.5f, 11.66f, 19.47f, 11.33f, 19.42f, 11.02f)
			lineTo(21.54f, 9.37f)
			lineTo(19.54f,5.91f)
			lineTo(17.05f, 6.91f)
			curveTo(16.52f, 6.51f, 15.96f, 6.18f, 15.34f, 5.93f)
			lineTo(14.96f,3.27f)
			horizontalLineTo(10.96f)
			lineTo(10.58f, 5.93f)
			curveTo(9.97f, 6.18f, 9.4f,  6.51f, 8.88f, 6.91f)
			lineTo(6.39f,5.91f)
			lineTo(4.39f, 9.37f)
			lineTo(6.51f,  11.02f)
			curveTo(6.46f, 11.34f, 6.43f, 11.67f, 6.43f, 12f)
			curveTo(6.43f, 12.33f, 6.46f, 12.66f, 6.51f, 12.98f)
			lineTo(4.39f, 14.63f)
			lineTo(6.39f,18.09f)
			lineTo(8.88f, 17.09f)
			curveTo(9.4f,  17.49f, 9.97f, 17.82f, 10.58f, 18.07f)
			lineTo(10.96f, 20.73f)
			horizontalLineTo(14.96f)
			lineTo(15.34f, 18.07f)
			curveTo(15.96f, 17.82f, 16.52f, 17.49f, 17.05f, 17.09f)
			lineTo(19.54f, 18.09f)
			lineTo(21.54f, 14.63f)
			close()

			// The hole is a circle of radius 3.5 centred at (12.96, 12). Its order of points
			// (bottom, left, top, right) runs against the outer teeth, so the non-zero fill leaves
			// it empty.
			moveTo(12.96f, 15.5f)
			curveTo(11.03f, 15.5f, 9.46f, 13.93f, 9.46f,12f)
			curveTo(9.46f, 10.07f, 11.03f, 8.5f, 12.96f,8.5f)
			curveTo(14.89f, 8.5f, 16.46f, 10.07f, 16.46f,12f)
			curveTo(16.46f, 13.93f, 14.89f, 15.5f, 12.96f,15.5f)
			close()
		}
	}.build()
