package jaltetix.com.tw.health_consultant.modules.data;

/**
 * Plan record; prices are whole integers and the duration is counted in months.
 */
public class Solution {
	public String id;					// 方案Id
	public String name;					// 方案名稱
	public String description;			// 方案內容
	public int durationInMonth;			// 使用期間
	public int price;					// 定價
	public int discountedPrice;			// 優惠價
}
