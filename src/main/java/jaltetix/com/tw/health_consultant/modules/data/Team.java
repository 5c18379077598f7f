/*
 * Plain data holder for a team: credit value, description, leader id, member ids and its
 * solutions.
 */
package jaltetix.com.tw.health_consultant.modules.data;

import java.util.List;

public class Team {
	public String id;
	public String name;
	public float credit;
	public String description;
	public String leaderId;
	public List<String> memberIds;
	
	public List<Solution> solutions;
}
