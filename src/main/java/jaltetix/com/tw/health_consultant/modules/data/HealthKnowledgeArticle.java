/*
 * Plain data holder for one health knowledge article's fields.
 */
package jaltetix.com.tw.health_consultant.modules.data;

public class HealthKnowledgeArticle {
	public int articleId;
	public String subject;
	public String releaseTime;
	public String imageUrl;
	public String content;
	
}
