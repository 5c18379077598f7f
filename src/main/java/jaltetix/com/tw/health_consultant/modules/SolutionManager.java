/*
 * Keeps an in-memory catalogue of hospitals, each holding departments, teams, team solutions and
 * maps of consultants and doctors, in static fields that every caller shares. init must run first:
 * it reads the hospital id list from resources, rebuilds hospitals from JSON cached in
 * SharedPreferences, and then asks a web service for a newer copy of each hospital. Each usable
 * reply replaces that hospital, is written back to the cache together with its version code, and
 * has its indexes rebuilt. Lookups by department, team or solution id go through index maps that
 * record where each item sits in the hospital tree. Employee lookups instead walk the hospitals in
 * resource order.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import jaltetix.com.tw.health_consultant.modules.AccountManager.Role;
import jaltetix.com.tw.health_consultant.modules.data.Department;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.Hospital;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;
import jaltetix.com.tw.utilities.NetworkTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionManager {
	private static final String LOG_TAG = "SolutionManager";
	
	/**
	 * initializeStarted is set before any work is done, so a second init call does nothing.
	 * initialized only becomes true after the cache load, and getHospitalIds returns null until
	 * then.
	 */
	private static boolean initializeStarted = false;
	private static boolean initialized = false;
	private static Context context;
	private static String[] hospitalIds;
	/**
	 * Keyed by the integer form of the resource id strings. It is filled from the cache, and a
	 * server reply later replaces one hospital at a time.
	 */
	private static HashMap<Integer, Hospital> hospitals;
	/**
	 * Holds the first credit seen for each team id since the last cache load. Later values for the
	 * same id are not stored here.
	 */
	private static HashMap<String, Float> teamCredit;
	
	/**
	 * Maps a department id to its hospital id. A department id that appears in two hospitals maps
	 * to whichever hospital was indexed last.
	 */
	private static HashMap<Integer, Integer> departmentHospitalIndex;
	/**
	 * Maps a solution id to its path: hospital, department, team and position in that team's
	 * solution list.
	 */
	private static HashMap<String, SolutionIndex> solutionIndex;
	private static HashMap<String, TeamIndex> teamIndex;
	
	/**
	 * hospitalIds must be set before both loaders run, because each of them loops over it. Calls
	 * after the first ignore their Context argument.
	 */
	public static void init(Context _context) {
		if (!initializeStarted) {
			initializeStarted = true;
			context = _context;
			hospitalIds = context.getResources().getStringArray(R.array.hospital_id_list);
			loadSolutionsFromPref();
			initialized = true;
			// Replies are handled in NetworkTool callbacks, so hospitals and the indexes may
			// change after init returns.
			updateSolutionsFromService(); // Fetch latest solutions from server
		}
	}
	
	public static String[] getHospitalIds() {
		if (!initialized) return null;
		return hospitalIds;
	}
	
	/**
	 * A hospital id that is not numeric makes Integer.parseInt throw NumberFormatException instead
	 * of returning null. The method returns null before the cache has loaded or when the hospital
	 * is absent.
	 */
	public static Hospital getHospitalById(String hospitalId) {
		if (hospitals != null && hospitals.containsKey(Integer.parseInt(hospitalId))) {
			return hospitals.get(Integer.parseInt(hospitalId));
		} else {
			return null;
		}
	}
	
	/**
	 * Rebuilds the index entries for one hospital and creates the maps on first use. Example:
	 * hospital 3 has department 10, which holds team "a" with solutions s1 and s2. The result is
	 * department 10 mapped to 3, "a" mapped to (3, 10), s1 mapped to (3, 10, "a", 0) and s2 mapped
	 * to (3, 10, "a", 1).
	 */
	private static void indexDepartmentHospitalMapping(int hospitalId) {
		if (departmentHospitalIndex == null) {
			departmentHospitalIndex = new HashMap<Integer, Integer>();
		}
		if (solutionIndex == null) {
			solutionIndex = new HashMap<String, SolutionIndex>();
		}
		if (teamIndex == null) {
			teamIndex = new HashMap<String, TeamIndex>();
		}
		// The team and solution entries of this hospital's previous copy are dropped first, so an id
		// the new copy no longer has resolves to null.
		Iterator<SolutionIndex> oldSolutions = solutionIndex.values().iterator();
		while (oldSolutions.hasNext()) {
			if (oldSolutions.next().hospitalId == hospitalId) oldSolutions.remove();
		}
		Iterator<TeamIndex> oldTeams = teamIndex.values().iterator();
		while (oldTeams.hasNext()) {
			if (oldTeams.next().hospitalId == hospitalId) oldTeams.remove();
		}
		
		Log.d(LOG_TAG, "hospitals = " + hospitals);
		// When the hospital is not loaded, only the removal above takes effect.
		if (hospitals != null && hospitals.containsKey(hospitalId)) {
			Hospital hospital = hospitals.get(hospitalId);
			Log.d(LOG_TAG, "hospital = " + hospital);
			int deptIdCount = hospital.deptIds.size();
			Log.d(LOG_TAG, "deptIdCount = " + deptIdCount);
			for (int i = 0; i < deptIdCount; i++) {
				int departmentId = hospital.deptIds.get(i);
				departmentHospitalIndex.put(departmentId, hospitalId);
				Department department = hospital.departments.get(departmentId);
				int teamCount = department.teamIds.size();
				for (int t = 0; t < teamCount; t++) {
					String teamId = department.teamIds.get(t);

					TeamIndex tIndex = new TeamIndex();
					tIndex.hospitalId = hospitalId;
					tIndex.departmentId = departmentId;
					teamIndex.put(teamId, tIndex);

					Team team = department.teams.get(teamId);
					// If indexing one team's solutions fails, the department and team positions
					// are logged and the loop moves on to the next team. That team's own index
					// entry was already added.
					try {
						
						int solutionCount = team.solutions.size();
						for (int s = 0; s < solutionCount; s++) {
							Solution solution = team.solutions.get(s);

							SolutionIndex index = new SolutionIndex();
							index.hospitalId = hospitalId;
							index.departmentId = departmentId;
							index.teamId = teamId;
							// The stored value is a list position, so getSolutionBySolutionId is
							// only correct while team.solutions keeps the order it had when it was
							// indexed.
							index.solutionIndex = s;
							solutionIndex.put(solution.id, index);
						}
					} catch(Exception e) {
						Log.d(LOG_TAG, "i = " + i + "t = " + t);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the departments in deptIds order, which is their JSON order. It returns null when
	 * the hospital is not loaded and an empty list when the hospital has no departments.
	 */
	public static ArrayList<Department> getDepartmentListByHospitalId(String hospitalId) {
		Hospital hospital = getHospitalById(hospitalId);
		ArrayList<Department> list = null;
		if (hospital != null) {
			list = new ArrayList<Department>();
			int deptCount = hospital.deptIds.size();
			for (int i = 0; i < deptCount; i++) {
				int deptId = hospital.deptIds.get(i);
				Department department = hospital.departments.get(deptId);
				list.add(department);
			}
		}
		return list;
	}
	
	/**
	 * Resolves the hospital through departmentHospitalIndex and then reads that hospital's
	 * department map. It returns null for an id that has never been indexed.
	 */
	public static Department getDepartmentByDepartmentId(int deptId) {
		Department department = null;
		
		if (departmentHospitalIndex != null && departmentHospitalIndex.containsKey(deptId)) {
			int hospitalId = departmentHospitalIndex.get(deptId);
			department = hospitals.get(hospitalId).departments.get(deptId);
		}
		
		return department;
	}
	
	/**
	 * Returns teams in teamIds order. It returns null for an unknown department and an empty list
	 * for a department with no teams.
	 */
	public static ArrayList<Team> getTeamListByDepartmentId(int deptId) {
		ArrayList<Team> list = null;
		Department department = getDepartmentByDepartmentId(deptId);
		Log.d(LOG_TAG, "department = " + department);
		
		if (department != null) {
			list = new ArrayList<Team>();
			int teamCount = department.teamIds.size();
			
			Log.d(LOG_TAG, "teamCount = " + teamCount);
			
			for (int i = 0; i < teamCount; i++) {
				Team team = department.teams.get(department.teamIds.get(i));
				Log.d(LOG_TAG, "team = " + team);
				list.add(team);
			}
		}
		
		return list;
	}
	
	/**
	 * Reads one JSON string per hospital under the key "hospital_<id>" from the preferences file
	 * named after the package. hospitals and teamCredit are reset first. A missing key leaves that
	 * hospital absent, and a parse error is printed and the hospital is skipped.
	 */
	private static void loadSolutionsFromPref() {

		int hospitalCount = hospitalIds.length;
		String packageName = context.getApplicationContext().getPackageName();
		SharedPreferences prefs = context.getSharedPreferences(packageName, android.content.Context.MODE_PRIVATE);
		hospitals = new HashMap<Integer, Hospital>();
		teamCredit = new HashMap<String, Float>();
		
		
		for (int i = 0; i < hospitalCount; i++) {
			int hospitalId = Integer.parseInt(hospitalIds[i]);
			String hospitalJSONStr = prefs.getString("hospital_" + hospitalId, null);
			
			if ( hospitalJSONStr != null ) { //讀取已儲存JSON
				try {
					JSONObject hospitalJSON = new JSONObject(hospitalJSONStr);
					Hospital hospital = convertHospitalJSON(hospitalId, hospitalJSON);
					if (hospital != null) {
						Log.d(LOG_TAG, "load hospital(" + hospitalId + ") from pref");
						hospitals.put(hospitalId, hospital);
						indexDepartmentHospitalMapping(hospitalId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends one GET request per hospital, each through a new NetworkTool. The request carries the
	 * stored version, or 0 when none has been saved. For hospital 3 at version 7, the URL ends in
	 * "?hospital_id=3&cur_version=7".
	 */
	private static void updateSolutionsFromService() {

		int hospitalCount = hospitalIds.length;
		final String packageName = context.getApplicationContext().getPackageName();
		SharedPreferences prefs = context.getSharedPreferences(packageName, android.content.Context.MODE_PRIVATE);
		
		for (int i = 0; i < hospitalCount; i++) {
			final int hospitalId = Integer.parseInt(hospitalIds[i]);
			// This key is the one written at the success step below. A hospital that has never
			// been updated therefore asks the service with version 0.
			int prevVersionCode = prefs.getInt("hospital_" + hospitalId + "version", 0);
			Log.d(LOG_TAG, "updateSolutionFromService for hospitalId = " + hospitalId);
			NetworkTool networkTool = new NetworkTool(context);
			Resources sysRes = context.getResources();
			String stringUrl = sysRes.getString(R.string.service_root) + sysRes.getString(R.string.service_path_update_solutions) +"?hospital_id=" + hospitalId + "&cur_version=" + prevVersionCode;

        	Log.d(LOG_TAG, "stringUrl = " + stringUrl);
        	
        	networkTool.sendHTTPRequest(stringUrl, "GET", "JSON", null, new NetworkTool.NetworkToolResponse() {
				
				@Override
				public void success(Object data, String dataType) {
					JSONObject jsonObj = (JSONObject) data;
	        		Log.d(LOG_TAG, "jsonObj = " + jsonObj.toString());
					
					try {
						JSONObject hospitalJSON;
						if (jsonObj.has("depts_in_hospital")) {
							hospitalJSON = jsonObj.getJSONObject("depts_in_hospital");
							Hospital hospital = convertHospitalJSON(hospitalId, hospitalJSON);
							if (hospital != null) {
								hospitals.put(hospitalId, hospital);
								SharedPreferences prefs = context.getSharedPreferences(packageName, android.content.Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								Log.d(LOG_TAG, "hospitalJSONStr = " + hospitalJSON.toString());
								editor.putString("hospital_" + hospitalId, hospitalJSON.toString());
								
								// If version_code is absent, the new JSON is still saved but the
								// previously stored version is kept.
								try {
									int newVersionCode = jsonObj.getInt("version_code");
									Log.d(LOG_TAG, "newVersionCode of hospitalId: " + hospitalId + " is " + newVersionCode);
									editor.putInt("hospital_" + hospitalId + "version", newVersionCode);
								} catch (JSONException e) {
									// do nothing;
								}
								
								// apply commits the JSON and the version together in one edit.
								editor.apply();
								// Re-indexing drops the team and solution ids of the previous copy
								// of this hospital; only its department ids remain keys.
								indexDepartmentHospitalMapping(hospitalId);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void error(String textStatus, int statusCode) {
					Log.e(LOG_TAG, "update solutions error, statusCode = " + statusCode);
				}
				
				@Override
				public void complete(String textStatus) {
				}
			});

		}
	}
	
	/**
	 * Any JSONException in name, description, departments, all_consultants or all_doctors makes
	 * the whole result null, so the caller keeps its previous copy. Each employee field may be an
	 * object keyed by member id or an array of Key/Value pairs. get reads it first so the matching
	 * parser can be chosen.
	 */
	private static Hospital convertHospitalJSON(int hospitalId, JSONObject hospitalJSON) {
		try {
			Hospital hospital = new Hospital();
			hospital.id = hospitalId;
			hospital.name = hospitalJSON.getString("name");
			hospital.description = hospitalJSON.getString("description");
			
			
			JSONArray deptJSONArr = hospitalJSON.getJSONArray("departments");
			JSONObject deptJSON;
			Department department;
			hospital.departments = new HashMap<Integer, Department>();
			hospital.deptIds = new ArrayList<Integer>();
			
			// deptIds keeps the JSON order while departments is keyed by id. If a department id
			// appears twice, it is listed twice but the map keeps only the last department.
			for (int d = 0; d < deptJSONArr.length(); d++) {
				deptJSON = deptJSONArr.getJSONObject(d); 
				department = convertDepartmentJSON(deptJSON);
				
				if (department != null) {
					hospital.deptIds.add(department.id);
				}
				hospital.departments.put(department.id, department);
			}
				// get throws JSONException when the key is missing, so both employee fields are
				// required.
				Object allConsultantsObj = hospitalJSON.get("all_consultants");
				Object allDoctorsObj = hospitalJSON.get("all_doctors");
				if( allConsultantsObj instanceof JSONObject){
					JSONObject allConsultantsJSON = hospitalJSON.getJSONObject("all_consultants");
					hospital.allConsultants = parseEmployee(allConsultantsJSON, Role.CONSULTANT);
				} else {
					JSONArray allConsultantsJSONArr = hospitalJSON.getJSONArray("all_consultants");
					hospital.allConsultants = parseEmployee(allConsultantsJSONArr, Role.CONSULTANT);
				}
				if(allDoctorsObj instanceof JSONObject){
					JSONObject allDoctorsJSON = hospitalJSON.getJSONObject("all_doctors");				
					hospital.allDoctors = parseEmployee(allDoctorsJSON, Role.DOCTOR);
				} else {
					JSONArray allDoctorsJSONArr = hospitalJSON.getJSONArray("all_doctors");
					hospital.allDoctors = parseEmployee(allDoctorsJSONArr, Role.DOCTOR);
				}
				
		
			return hospital;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	

	/**
	 * Each array element is expected to look like {"Key": id, "Value": {...}}. An element missing
	 * member_name, member_title or photo_file_name is logged and skipped, and the rest are still
	 * parsed. education, experience and expertise become "" when they are missing or JSON null. A
	 * repeated key overwrites the earlier member.
	 */
	private static HashMap<String,Employee> parseEmployee(JSONArray membersJSONArr, Role role) {
		HashMap<String,Employee> members = new HashMap<String,Employee>();
		
		if(membersJSONArr != null){
			int memberCount = membersJSONArr.length();
			for(int i=0;i<memberCount;i++){			
				try {						
						JSONObject memObj = membersJSONArr.getJSONObject(i);
						String key = memObj.getString("Key");
						String memberId = key;
						JSONObject employeeJSON = memObj.getJSONObject("Value");
						
						Employee employee = new Employee();
						employee.id = memberId;
						employee.name = employeeJSON.getString("member_name");
						employee.title = employeeJSON.getString("member_title");
						employee.photoFileName = employeeJSON.getString("photo_file_name");
						employee.role = role;
						employee.education = (employeeJSON.has("education")==false||employeeJSON.isNull("education"))?"":employeeJSON.getString("education");
						employee.experience = (employeeJSON.has("experience")==false||employeeJSON.isNull("experience"))?"":employeeJSON.getString("experience");
						employee.expertise = (employeeJSON.has("expertise")==false||employeeJSON.isNull("expertise"))?"":employeeJSON.getString("expertise");
						
						members.put(memberId, employee);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		return members;
	}
	

	/**
	 * Each property name is taken as the member id. A property whose value is not a complete
	 * employee object is logged and skipped.
	 */
	private static HashMap<String,Employee> parseEmployee(JSONObject membersJSON, Role role) {
		HashMap<String,Employee> members = new HashMap<String,Employee>();
		
			if(membersJSON != null){
				
				Iterator<String> keys = membersJSON.keys();				
			    
			    while( keys.hasNext() ){
			    	 String key = keys.next();
			    	 String memberId = key;
						try {
							JSONObject employeeJSON = membersJSON.getJSONObject(key);
							Employee employee = new Employee();
							employee.id = memberId;
							employee.name = employeeJSON.getString("member_name");
							employee.title = employeeJSON.getString("member_title");
							employee.photoFileName = employeeJSON.getString("photo_file_name");
							employee.role = role;
							employee.education	=	(employeeJSON.has("education")==false||employeeJSON.isNull("education"))?"":employeeJSON.getString("education");
							employee.experience	=   (employeeJSON.has("experience")==false||employeeJSON.isNull("experience"))?"":employeeJSON.getString("experience");				
							employee.expertise	=   (employeeJSON.has("expertise")==false||employeeJSON.isNull("expertise"))?"":employeeJSON.getString("expertise");
							
							members.put(memberId, employee);
						} catch (JSONException e) {
							Log.e(LOG_TAG,"ex@parseEmployee:" + e.getLocalizedMessage());
							e.printStackTrace();
						}
			    }		
				
			}

		return members;
	}
	
	/**
	 * Returns the first resource hospital id. It returns "" while init has not finished or when
	 * the list is empty.
	 */
	public static String getDefaultHospitalId(){
		String hospitalId = "";
		String[] hospitalIds = SolutionManager.getHospitalIds();
		if(hospitalIds!=null){
			if((hospitalIds.length>0)&&(hospitalIds.length>0)){
				hospitalId = hospitalIds[0];
				Log.d("mydebug","HospitalIds:"+hospitalId);
			}
		}
		return hospitalId;
	}
	
	/**
	 * Consultants are searched before doctors, so an id present in both maps returns the
	 * consultant.
	 */
	public static Employee getEmployeeById(String id) {
		
		Employee employee = getConsultantById (id);
		
		if(employee == null){
			employee = getDoctorById (id);
		}
		return employee;
	}
	
	/**
	 * Walks the hospitals in resource order and returns the first match, or null when no loaded
	 * hospital has the id.
	 */
	public static Employee getConsultantById(String id) {
		
		Employee employee = null;
		
		int hospitalCount = hospitalIds.length;
		
		for (int i = 0; i < hospitalCount; i++) {
			int hospitalId = Integer.parseInt(hospitalIds[i]);
			// A hospital not loaded yet, from the cache or the server, is skipped.
			if (!hospitals.containsKey(hospitalId)) continue;
			Log.d(LOG_TAG, "allConsultants = " + hospitals.get(hospitalId).allConsultants);
			employee = null;
			if( hospitals.get(hospitalId).allConsultants.containsKey(id)){
				employee = hospitals.get(hospitalId).allConsultants.get(id);
				break;
			}
		}
		return  employee;
	}
	
	public static Employee getDoctorById(String id) {
		
		Employee employee = null;
		
		int hospitalCount = hospitalIds.length;
		
		for (int i = 0; i < hospitalCount; i++) {
			int hospitalId = Integer.parseInt(hospitalIds[i]);
			if (!hospitals.containsKey(hospitalId)) continue;
			employee = null;
			if( hospitals.get(hospitalId).allDoctors.containsKey(id)){
				employee = hospitals.get(hospitalId).allDoctors.get(id);
				break;
			}
		}			
		return  employee;
	}
	
	
	/**
	 * Collects at most five employees. For each hospital in resource order it adds doctors first
	 * and then consultants, in HashMap iteration order. Example: a first hospital with 3 doctors
	 * and 4 consultants yields its 3 doctors plus 2 consultants, and no later hospital is visited.
	 */
	public static List<Employee> getAllExperts(){
		
		List<Employee>  experts = new ArrayList<Employee>();

		int hospitalCount = hospitalIds.length;

		for (int i = 0; i < hospitalCount; i++) {
			int hospitalId = Integer.parseInt(hospitalIds[i]);
			Hospital hospital =  hospitals.get(hospitalId);
			if (hospital == null) continue;
			
			Log.d(LOG_TAG,"hospital = " + hospital);
			Log.d(LOG_TAG,"allDoctors = " + hospital.allDoctors);
			
			Iterator<Map.Entry<String, Employee>> it = hospital.allDoctors.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, Employee> pair = it.next();
		        String key = pair.getKey().toString();
		        Employee expert = hospital.allDoctors.get(key); 
		        experts.add(expert);
		        
		        if(experts.size()>=5)
		        	break;
		    }		
		    
		    it = hospital.allConsultants.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, Employee> pair = it.next();
		        String key = pair.getKey().toString();
		        Employee expert = hospital.allConsultants.get(key); 
		        experts.add(expert);
		        
		        if(experts.size()>=5)
		        	break;
		    }
		    
		    // This check ends the outer loop once five employees have been collected.
		    if(experts.size()>=5)
	        	break;
		}
		
		return experts;
	}
	
	/**
	 * Follows the stored path through hospital, department and team, then reads the solution list
	 * by position. It returns null for an unindexed id.
	 */
	public static Solution getSolutionBySolutionId(String id) {
		
		Solution solution = null;
		
		if( solutionIndex != null && solutionIndex.containsKey(id)) {
			SolutionIndex index = SolutionManager.solutionIndex.get(id);
			Hospital hospital = hospitals.get(index.hospitalId);
			Department department = hospital.departments.get(index.departmentId);
			Team team  = department.teams.get(index.teamId);
			solution = team.solutions.get(index.solutionIndex);
		}
		
		return solution;
	}
	
	/**
	 * Uses the index only to find the department, then looks the team up in that department's map
	 * by the id itself.
	 */
	public static Team getTeamByTeamId(String id) {
		Log.d(LOG_TAG, "getTeamByTeamId:" + id);
		
		Team team = null;
		Log.d(LOG_TAG, "teamIndex = " + teamIndex);
		if (teamIndex != null && teamIndex.containsKey(id)) {
			TeamIndex index = teamIndex.get(id);
			Hospital hospital = hospitals.get(index.hospitalId);
			Department department = hospital.departments.get(index.departmentId);
			team = department.teams.get(id);
		}
		
		return team;
	}	
	
	/**
	 * dept_id, dept_name and teams are required. A JSONException here propagates to
	 * convertHospitalJSON, which then discards the whole hospital. teamIds keeps the JSON order of
	 * the teams.
	 */
	private static Department convertDepartmentJSON(JSONObject deptJSON) throws JSONException {
		Department department = new Department();
		department.id = deptJSON.getInt("dept_id");
		department.name = deptJSON.getString("dept_name");
		
		JSONArray teamsJSONArr = deptJSON.getJSONArray("teams");
		department.teams = new HashMap<String, Team>();
		department.teamIds = new ArrayList<String>();
		
		for (int i = 0; i < teamsJSONArr.length(); i++) {
			JSONObject teamJSON = teamsJSONArr.getJSONObject(i);
			Team team = convertTeamJSON(teamJSON);
			department.teamIds.add(team.id);
			Log.d(LOG_TAG, "put team:" + team.id + ", " + team.name);
			department.teams.put(team.id, team);
		}
		return department;
	}
	
	/**
	 * Parses in three independent try blocks: the core fields, then memberIds, then solutions. A
	 * failure in one block leaves the rest of that block's fields unset, but the later blocks
	 * still run, so a Team is always returned. Within solutions, the first bad entry stops the
	 * loop and the earlier entries are kept. Example: of three solutions where the second lacks
	 * sol_price, only the first is kept.
	 */
	private static Team convertTeamJSON(JSONObject teamJSON) {
		Team team = new Team();
		try {
			team.id = teamJSON.getString("team_id");
			team.name = teamJSON.getString("team_name");
			team.description = teamJSON.getString("team_desc");
			
			// teamCredit records only the first credit for a team id. A server refresh therefore
			// updates team.credit but not teamCredit. If team_credit is missing, both credit and
			// leaderId stay unset.
			float credit =  (float)teamJSON.getDouble("team_credit");
			team.credit = credit;
			if(teamCredit.containsKey(team.id)==false){
				teamCredit.put(team.id,credit);
			}			
			team.leaderId = teamJSON.getString("leader_id");
			Log.d(LOG_TAG, "team id:" + team.id + " converted");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Add member ID to the team
		team.memberIds = new ArrayList<String>();
		
		try{
			JSONArray memberIdsJSONArr = teamJSON.getJSONArray("memberIds");
			int memberCount = memberIdsJSONArr.length();
			
			for(int i=0;i<memberCount;i++){
				team.memberIds.add(memberIdsJSONArr.getString(i));
			}
			
			Log.d(LOG_TAG, "team memberIds of team " + team.id + " converted");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "exception@parse memberIds " + e.getLocalizedMessage());
		}
		
		
		team.solutions = new ArrayList<Solution>();
		
		try {
			JSONArray solutionsJSONArr = teamJSON.getJSONArray("solutions");
			int solutionCount = solutionsJSONArr.length();
			for (int i = 0; i < solutionCount; i++) {
				JSONObject solutionJSON = solutionsJSONArr.getJSONObject(i);
				Solution solution = new Solution();
				solution.id = solutionJSON.getString("sol_id");
				solution.name = solutionJSON.getString("sol_name");
				solution.description = solutionJSON.getString("sol_description");
				solution.price = solutionJSON.getInt("sol_price");
				solution.discountedPrice = solutionJSON.getInt("sol_discounted_price");
				solution.durationInMonth = solutionJSON.getInt("sol_duration_in_month");
				team.solutions.add(solution);
			}
			Log.d(LOG_TAG, "team solutions of team " + team.id + " converted");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "exception@parse solutions " + e.getLocalizedMessage());
		}
		
		return team;
	}
	
	

	/**
	 * Records where a team lives so getTeamByTeamId can reach it without scanning.
	 */
	private static class TeamIndex {
		public int hospitalId;
		public int departmentId;
	}
	
	/**
	 * solutionIndex is a position in Team.solutions, not an id.
	 */
	private static class SolutionIndex {
		public int hospitalId;
		public int departmentId;
		public String teamId;
		public int solutionIndex;
	}
}
