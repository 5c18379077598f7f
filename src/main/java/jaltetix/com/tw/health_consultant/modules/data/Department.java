/*
 * Plain data holder for a department: id, name, team ids and teams keyed by string.
 */
package jaltetix.com.tw.health_consultant.modules.data;

import java.util.HashMap;
import java.util.List;

public class Department {

	public int id;
	public String name;
	
	public List<String> teamIds;
	public HashMap<String, Team> teams;


}//end of Department
