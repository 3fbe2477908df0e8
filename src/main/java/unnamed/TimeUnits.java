/*
 * Holds the retry delay of 5000 milliseconds, read through TIME.RETRY.DELAY.getMillis().
 */
package unnamed;

public final class TimeUnits {
	private TimeUnits() {
	}
	
	public static final class TIME {
		public enum RETRY {
			DELAY(5000);
			
			private final long millis;
			
			RETRY(long millis) {
				this.millis = millis;
			}
			
			public long getMillis() {
				return millis;
			}
		}
	}
}
