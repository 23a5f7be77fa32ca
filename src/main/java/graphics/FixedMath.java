/*
 * Fixed-point arithmetic with 15 fractional bits, where 32768 stands for 1.0 and also for a full
 * turn of angle, plus a byte budget for array allocation. The alloc methods charge their size in
 * bytes to the static memoryBudget, which every instance shares, and the track methods credit it
 * back. sin, cos, atan2, hypot and sqrt are built on multiply and on each other, with no floating
 * point.
 */
package graphics;

public class FixedMath {

	public static int memoryBudget;
	public static LowMemoryHandler budgetListener;
	public static boolean paintInStrips;
	public static boolean retryAllocation;

	static long startTime = System.currentTimeMillis();

	/**
	 * Charges bytes against the budget. Once the budget goes negative, it forces a collection
	 * and rebuilds the budget from free heap minus the request and a 32768-byte margin. If the
	 * budget is still short and retryAllocation is set, a trial array is made; when free memory
	 * reads the same afterwards, the listener is skipped. Otherwise the listener receives the
	 * shortfall as a positive number.
	 */
	final void reserveMemory(int bytes) {
		memoryBudget -= bytes;

		if(memoryBudget < 0) {
			Runtime runtime = Runtime.getRuntime();

			runtime.gc();

			int free = (int)runtime.freeMemory();

			memoryBudget = free - bytes - 32768;

			if(memoryBudget < 0 && retryAllocation) {
				try {
					byte[] trial = new byte[bytes];

					if((int)runtime.freeMemory() == free) {
						return;
					}
				}
				catch(OutOfMemoryError e) {
				}
			}
		}

		if(memoryBudget < 0 && budgetListener != null) {
			budgetListener.onLowMemory(-memoryBudget);
		}
	}

	final byte[] allocBytes(int count) {
		reserveMemory(count);

		return new byte[count];
	}

	final short[] allocShorts(int count) {
		reserveMemory(count << 1);

		return new short[count];
	}

	final int[] allocInts(int count) {
		reserveMemory(count << 2);

		return new int[count];
	}

	/**
	 * Moves each RGB channel from color toward target by weight, where 32768 means all of target.
	 * For example, red 0 toward 255 with weight 16384 gives 0 + (255*16384 >> 15) = 127. The
	 * result's alpha is always 0xff, except when color equals target, which returns it untouched.
	 */
	static final int blendColor(int color, int target, int weight) {
		if(color == target) {
			return color;
		} else {
			int red = color >> 16 & 0xff;
			int green = color >> 8 & 0xff;
			int blue = color & 0xff;
			return 0xff000000 + ((red + ((((target >> 16 & 0xff) - red) * weight) >> 15)) << 16) + ((green + ((((target >> 8 & 0xff) - green) * weight) >> 15)) << 8) + (blue + ((((target & 0xff) - blue) * weight) >> 15));
		}
	}

	public final void trackBytes(byte[] array) {
		memoryBudget += array.length;
	}

	public final void trackInts(int[] array) {
		memoryBudget += array.length << 2;
	}

	public static final void debugLog(String s) {
	}

	public FixedMath() {
	}

	public static final int abs(int value) {
		if(value < 0) {
			return -value;
		} else {
			return value;
		}
	}

	/**
	 * Returns the approximate angle of the vector (dx, dy), where a full turn is 32768.
	 */
	public static final int atan2(int dy, int dx) {
		int negY;
		if(dy < 0) {
			negY = 1;
			dy = -dy;
		} else {
			negY = 0;
		}

		int negX;
		if(dx < 0) {
			negX = 1;
			dx = -dx;
		} else {
			negX = 0;
		}

		int result;
		if(dy == 0) {
			result = 0;
		} else if(dx == 0) {
			result = 8192;                      // quarter turn
		} else {
			result = 0;
			int step = 4096;
			// Binary search on the ratio of dy to dx
			do {
				// Each halving of the larger side moves the estimate by a halving step, and equal
				// sides stop the search. So dx == dy yields 4096, an eighth of a turn.
				if(dy >= dx) {
					result += step;
					if(dy == dx) {
						break;
					}
					dy >>= 1;
				} else {
					dx >>= 1;
				}
				step >>= 1;
			} while(step != 0);
		}

		if(negY != 0) {
			result = -result;
		}

		if(negX != 0) {
			// Mirrors across the vertical axis: 4096 becomes -20480, which the mask turns into
			// 12288.
			result = -(result + 8192) - 8192;
		}

		return result & 0x7fff;
	}

	/**
     * Returns the cosine of its argument in fixed point format.
     */
    public static final int cos(int i)
    {
        return sin(i + 8192);            // NOTE: cos = sin + 90 degrees, pi/2 = 8192 in fixed int point, where 2pi = 32768
    }


	public static final int hypot(int x, int y) {
		// The shift down here cancels the shift up inside sqrt. So 3.0 and 4.0 (98304 and 131072)
		// give 5.0 (163840).
		return sqrt(((long)x * x + (long)y * y) >> 15);
	}



	public static final int divide(int dividend, int divisor) {
		// Widening before the shift keeps the numerator from overflowing; divide(32768, 65536)
		// gives 16384, which is 0.5.
		return (int)(((long)dividend << 15) / divisor);
	}


	 /**
     * Returns the multiplication product of two fixed point numbers.
     */
    public static final int multiply(int i, int j) {
		if(i == 0 || j == 0) {
			return 0;
		}
		else if(i == 32768) {
			return j;
		}
		else if(j == 32768) {
			return i;
		}
		else {
			return (int)(((long)i * j) >> 15);
		}
	}

	/**
     * Returns the approximate sine of an angle in fixed point format, where a full turn is 32768.
     */
    public static final int sin(int angle)
    {
        // Position within the quarter turn
        int x = angle & 0x1fff;

        // Mirror in the second and fourth quarter
        if((angle & 0x2000) != 0)
        {
        	x = 8192 - x;
        }

        // Map to the range -16384 .. 16384
        x = -16384 + (x << 2);

        // Traced at angle 8192: x becomes 16384 and x*x is 8192, so the sum is -6965 + 23349 +
        // 16384 = 32768, which is 1.0. At angle 0 the same sum gives 0.
        int result = multiply(-27861, multiply(x, x)) + 23349 + x;

        // Negate in the second half turn
    	if((angle & 0x4000) != 0)
        {
    		result = -result;
        }

        return result;
    }

    /**
     * Returns the fixed point square root of the absolute value of its argument.
     */
    public static final int sqrt(long i)
    {
    	long sqrI, tmp, extra;

		if( i == 0 ) {
			return 0;
		}

		if( i < 0 ) {
			i = -i;
		}

		// Newton's method on sqrt(i << 15), so the result keeps 15 fractional bits: 131072 (4.0)
		// converges to 65536 (2.0). The loop stops once an iteration shrinks the estimate by less
		// than 4.
		sqrI = (i + 0x8000) >> 1;
		extra = i << 15;

		// Newton iteration
		while(true) {
				tmp = (sqrI + extra/sqrI) >> 1;

				if( (sqrI - tmp) < 4 ) {
					return (int)tmp;
				}

				sqrI = tmp;
		}
    }
}
