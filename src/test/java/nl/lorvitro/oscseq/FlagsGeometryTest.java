/*
 * Checks that Flags.beatToY and Flags.yToBeat undo each other, at three zoom steps and two scroll
 * positions.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlagsGeometryTest
{
	@Test
	public void beatToYAndYToBeatAreInverseOnTheGridForEveryStepAndScroll()
	{
		for (double step : new double[] { 0.25, 1, 4 }) {
			for (double top : new double[] { -1, 3.5 }) {
				Main.stepScale = step;
				Flags.displayBounds[1] = top;
				for (int y = Flags.gridTop; y < Flags.gridTop + 300; y++)
					assertEquals(y, Flags.beatToY(Flags.yToBeat(y)));
				// Beats are tried only on whole grid rows below the top beat, and within 1e-9 to
				// allow for floating-point rounding.
				for (int row = 0; row < 20; row++) {
					double beat = top + row * step;
					assertEquals(beat, Flags.yToBeat(Flags.beatToY(beat)), 1e-9);
				}
			}
		}
	}
}
