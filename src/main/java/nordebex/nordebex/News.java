package nordebex.nordebex;

/**
 * One row of the "news" table. cdate holds Unix seconds as a decimal string.
 */
public class News {
	public int id;
	public String title;
	public String body;
	public int sid;
	public int pgid;
	public String cdate;
	public byte[] image;
	public int read;
}
