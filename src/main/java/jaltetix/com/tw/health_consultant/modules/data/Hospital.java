/*
 * Plain data holder for a hospital: id, name, description, department ids, departments keyed by
 * Integer, and consultant and doctor maps keyed by string.
 */
package jaltetix.com.tw.health_consultant.modules.data;

import java.util.HashMap;
import java.util.List;

public class Hospital {
	public int id;
	public String name;
	public String description;
	
	public List<Integer> deptIds;				// 所有科別
	public HashMap<Integer, Department> departments;		// 取得所有科別
	public HashMap<String, Employee> allConsultants;		// 取得所有諮詢
	public HashMap<String, Employee> allDoctors;			// 取得所有醫生
}
