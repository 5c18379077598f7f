/*
 * Plain data holder grouping health knowledge articles under a numbered, named category.
 */
package jaltetix.com.tw.health_consultant.modules.data;

import java.util.List;

public class HealthKnowledgeCategory {
	public int categoryId;
	public String categoryName;
	public List<HealthKnowledgeArticle> articleList;
}
