/*
 * Computes the integer pixels of a straight segment with a Bresenham-style error accumulator. It
 * walks along the axis with the larger span and returns x,y short pairs ordered from the first
 * point to the second.
 */
package veldator.template;

public final class LineRasterizer {

    private static int[] sin_table = {
        0, 871, 1736, 2588, 3420, 4226, 5000, 5735, 6428, 7071, 7660, 8192, 8660, 9060, 9397, 9659, 9848, 9962, 10000
    };

    private static int[] cos_table = {
        10000, 9962, 9848, 9659, 9379, 9060, 8660, 8192, 7660, 7071, 6428, 5735, 5000, 4226, 3420, 2588, 1736, 871, 0
    };

    private static int[] tan_table = {
        0, 875, 1763, 2679, 3640, 4663, 5774, 7002, 8390, 10000, 11918, 14281, 17321, 21445, 27475, 37321, 56713, 114301, 65536
    };


    /**
     * Returns one point per step along the longer axis: span + 1 entries, the first (x0,y0) and
     * the last (x1,y1). For (0,0)-(4,2) the error grows by 2 per x step against threshold 2,
     * giving (0,0),(1,0),(2,1),(3,1),(4,2). Equal endpoints give a single point. Coordinates
     * outside the short range are truncated by the casts.
     */
    public static short[][] rasterLine(int x0, int y0, int x1, int y1)
    {
        short[][] f_Points;
        int f_Step;
        int f_X0;
        int f_Y0;
        int f_X1;
        int f_Y1;
        int f_Delta;
        int f_Threshold;
        int f_DeltaStep;
        int f_Count;
        boolean f_Swap = false;
        int r_i;
        
        f_X0 = x0;
        f_Y0 = y0;
        f_X1 = x1;
        f_Y1 = y1;
        // Only a strictly smaller y span selects the x-major walk; a tie, such as a 45-degree
        // line, walks y.
        if (Math.abs(f_Y1 - f_Y0) < Math.abs(f_X1 - f_X0))
        {
            if (f_X1 - f_X0 < 0)
            {
                // walk from the left end; points are stored in reverse
                f_Swap = true;
                // Swaps the endpoints with additions and subtractions instead of a temporary; any
                // int overflow in between wraps back to the exact values.
                f_X0 += f_X1;
                f_X1 = f_X0 - f_X1;
                f_X0 -= f_X1;
                f_Y0 += f_Y1;
                f_Y1 = f_Y0 - f_Y1;
                f_Y0 -= f_Y1;
            }
            
            f_Step = f_Y1 - f_Y0 >= 0 ? 1 : -1;
            f_Delta = Math.abs(f_Y1 - f_Y0);
            // A threshold of half the major span centres the minor-axis steps instead of bunching
            // them at one end.
            f_Threshold = (f_X1 - f_X0) >> 1;
            f_DeltaStep = 0;
            f_Count = f_X0;
            f_Points = new short[f_X1 - f_X0 + 1][2];
            // Fills every slot but one. When swapped, index span - r_i counts down from span to 1,
            // so the walk from the left end is stored reversed and slot 0 stays free.
            for (r_i = 0; r_i < f_X1 - f_X0; r_i++)
            {
                if (f_Swap)
                {
                    f_Points[f_X1 - f_X0 - r_i][0] = (short)f_Count;
                    f_Points[f_X1 - f_X0 - r_i][1] = (short)f_Y0;
                }
                else
                {
                    f_Points[r_i][0] = (short)f_Count;
                    f_Points[r_i][1] = (short)f_Y0;
                }
                
                f_Count++;
                f_DeltaStep += f_Delta;
                if (f_DeltaStep > f_Threshold)
                {
                    f_Y0 += f_Step;
                    // Subtracting the full major span keeps the accumulated error within one span
                    // after each minor step.
                    f_DeltaStep -= f_X1 - f_X0;
                }
            }
        }
        else
        {
            if (f_Y1 - f_Y0 < 0)
            {
                // walk from the top end; points are stored in reverse
                f_Swap = true;
                f_X0 += f_X1;
                f_X1 = f_X0 - f_X1;
                f_X0 -= f_X1;
                f_Y0 += f_Y1;
                f_Y1 = f_Y0 - f_Y1;
                f_Y0 -= f_Y1;
            }

            f_Step = f_X1 - f_X0 >= 0 ? 1 : -1;
            f_Delta = Math.abs(f_X1 - f_X0);
            f_Threshold = (f_Y1 - f_Y0) >> 1;
            f_DeltaStep = 0;
            f_Count = f_Y0;
            f_Points = new short[f_Y1 - f_Y0 + 1][2];
            for (r_i = 0; r_i < f_Y1 - f_Y0; r_i++)
            {
                if (f_Swap)
                {
                    f_Points[f_Y1 - f_Y0 - r_i][0] = (short)f_X0;
                    f_Points[f_Y1 - f_Y0 - r_i][1] = (short)f_Count;
                }
                else
                {
                    f_Points[r_i][0] = (short)f_X0;
                    f_Points[r_i][1] = (short)f_Count;
                }
                
                f_Count++;
                f_DeltaStep += f_Delta;
                if (f_DeltaStep > f_Threshold)
                {
                    f_X0 += f_Step;
                    f_DeltaStep -= f_Y1 - f_Y0;
                }
            }
        }
        
        // The free slot gets f_X1,f_Y1. After a swap this is the caller's first point in slot 0,
        // otherwise the caller's last point in the final slot, so output always runs from (x0,y0)
        // to (x1,y1).
        if (f_Swap)
        {
            f_Points[0][0] = (short)f_X1;
            f_Points[0][1] = (short)f_Y1;
        }
        else
        {
            f_Points[f_Points.length - 1][0] = (short)f_X1;
            f_Points[f_Points.length - 1][1] = (short)f_Y1;
        }
        return f_Points;
    }


}
