// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

import java.util.Random;

/** rows x columns random patterns of the given length, each value in [0, 1). */
public class RandomDoubleData extends DoubleData {
    public RandomDoubleData(int rows, int columns, int length) {
        super(rows * columns);
        Random random = new Random();
        for (int i = 0; i < rows * columns; i++) {
            double[] values = new double[length];
            for (int j = 0; j < length; j++)
                values[j] = random.nextDouble();
            set(i, new DoublePattern(values));
        }
    }
}
