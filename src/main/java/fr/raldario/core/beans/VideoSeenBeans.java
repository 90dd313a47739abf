package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Trace d'une vidéo vue par l'utilisateur (userC)
 */
@DatabaseTable(tableName = VideoSeenBeans.TABLE_NAME)
public class VideoSeenBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "videoSeen";
	public static final String COLUMN_VIDEO_ID = "videoId";

	/**
	 * Server id of the video seen.
	 */
	@DatabaseField(columnName = COLUMN_VIDEO_ID)
	private Long videoId;

	public Long getVideoId() {
		return videoId;
	}

	public void setVideoId(final Long pVideoId) {
		this.videoId = pVideoId;
	}

}
