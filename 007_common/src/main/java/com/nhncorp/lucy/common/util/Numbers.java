/*
 * Maps each constant to a fixed int through its own value() override: ONE through THIRTY return 1
 * to 30, matching their names, and FEAST_IS_OVER returns -1.
 */
package com.nhncorp.lucy.common.util;

public enum Numbers {
	ONE {
		public int value() {
			return 1;
		}
	}, TWO {
		public int value() {
			return 2;
		}
	}, THREE {
		public int value() {
			return 3;
		}
	}, FOUR {
		public int value() {
			return 4;
		}
	}, FIVE {
		public int value() {
			return 5;
		}
	}, SIX {
		public int value() {
			return 6;
		}
	}, SEVEN {
		public int value() {
			return 7;
		}
	}, EIGHT {
		public int value() {
			return 8;
		}
	}, NINE {
		public int value() {
			return 9;
		}
	}, TEN {
		public int value() {
			return 10;
		}
	}, ELEVEN {
		public int value() {
			return 11;
		}
	}, TWELVE {
		public int value() {
			return 12;
		}
	}, THIRTEEN {
		public int value() {
			return 13;
		}
	}, FOURTEEN {
		public int value() {
			return 14;
		}
	}, FIFTEEN {
		public int value() {
			return 15;
		}
	}, SIXTEEN {
		public int value() {
			return 16;
		}
	}, SEVENTEEN {
		public int value() {
			return 17;
		}
	}, EIGHTEEN {
		public int value() {
			return 18;
		}
	}, NINETEEN {
		public int value() {
			return 19;
		}
	}, TWENTY {
		public int value() {
			return 20;
		}
	}, TWENTY_ONE {
		public int value() {
			return 21;
		}
	}, TWENTY_TWO {
		public int value() {
			return 22;
		}
	}, TWENTY_THREE {
		public int value() {
			return 23;
		}
	}, TWENTY_FOUR {
		public int value() {
			return 24;
		}
	}, TWENTY_FIVE {
		public int value() {
			return 25;
		}
	}, TWENTY_SIX {
		public int value() {
			return 26;
		}
	}, TWENTY_SEVEN {
		public int value() {
			return 27;
		}
	}, TWENTY_EIGHT {
		public int value() {
			return 28;
		}
	}, TWENTY_NINE {
		public int value() {
			return 29;
		}
	}, THIRTY {
		public int value() {
			return 30;
		}
	}, FEAST_IS_OVER {
		public int value() {
			return -1;
		}
	};

	/**
	 * Every constant overrides this, and the result is independent of ordinal(): ONE has ordinal 0
	 * but value 1, so reordering the constants changes ordinals but no values.
	 */
	abstract public int value();
}
