/*
 * Maps the service set states to integer codes 0 to 3, and converts a code back to a state.
 */
package jaltetix.com.tw.health_consultant.modules.data;

public enum ServiceSetStatus {
	INVALID (0),
	VALID (1),
	NOT_PROVEN (2),
	EXPIRED (3);
	
	private int value;
	
	ServiceSetStatus(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static ServiceSetStatus getStatus(int value) {
		switch(value) {
		case 1:return VALID;
		case 2:return NOT_PROVEN;
		case 3:return EXPIRED;
		// Any code other than 1, 2 or 3 maps to INVALID, including 0 and negatives; for example 7
		// gives INVALID.
		default:return INVALID;
		}
	}
	
	
}
