/*
 * ORMLite-mapped attached document in the enclosure table. It records format and document-type
 * ids, a link to the file to upload, a label, file names, an uploaded flag and the id of an
 * associated source. link and uploaded carry @JsonIgnore, so Jackson leaves them out of JSON while
 * the database still stores them. The no-argument constructor serves ORMLite, which needs one to
 * build rows; the other constructor passes a string key to AbstractBeans.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Document joint.
 */
@DatabaseTable(tableName = EnclosureBeans.TABLE_NAME)
public class EnclosureBeans extends AbstractBeans {

    private static final long serialVersionUID = 6574079798236634813L;

    public static final String TABLE_NAME = "enclosure";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_SOURCE_ID = "sourceId";
    public static final String COLUMN_UPLOADED = "uploaded";

    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_FORMAT_ID = "formatId";
    public static final String COLUMN_DOCUMENT_TYPE_ID = "documentTypeId";
    public static final String COLUMN_ORIGINAL_FILE_NAME = "originalFileName";
    public static final String COLUMN_ORIGINAL_FILE_NAME_COPY = "originalFileNameCopy";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_CURRENT_FILE_NAME = "currentFileName";

    /**
     * Format du document
     */
    @DatabaseField(columnName = COLUMN_FORMAT_ID)
    private Long formatId;

    /**
     * Type de document
     */
    @DatabaseField(columnName = COLUMN_DOCUMENT_TYPE_ID)
    private Long documentTypeId;

    /**
     * Nom et localisation du fichier à uploader
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_LINK)
    private String link;

    /**
     * Libellé du document
     */
    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    /**
     * Nom original du fichier
     */
    @DatabaseField(columnName = COLUMN_ORIGINAL_FILE_NAME)
    private String originalFileName;

    /**
     * Stored in its own column next to originalFileName; nothing in this class keeps the two in
     * sync.
     */
    @DatabaseField(columnName = COLUMN_ORIGINAL_FILE_NAME_COPY)
    private String originalFileNameCopy;

    @DatabaseField(columnName = COLUMN_CURRENT_FILE_NAME)
    private String currentFileName;

    /**
     * Permet d'indiquer si le document a été uploadé sur le serveur
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_UPLOADED)
    private boolean uploaded;

    /**
     * ID de la source associée
     */
    @DatabaseField(columnName = COLUMN_SOURCE_ID)
    private Long sourceId;

    public EnclosureBeans() {
        super();
    }

    /**
     * The string key goes straight to the AbstractBeans constructor, which decides how it is kept.
     */
    public EnclosureBeans(final String aStringPk) {
        super(aStringPk);
    }

    /**
     * Because link is excluded from JSON, a bean built by Jackson has a null link until it is set.
     */
    public String getLink() {
        return link;
    }

    public void setLink(final String aLink) {
        this.link = aLink;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(final String aOriginalFileName) {
        this.originalFileName = aOriginalFileName;
    }

    public String getOriginalFileNameCopy() {
        return originalFileNameCopy;
    }

    public void setOriginalFileNameCopy(String pOriginalFileNameCopy) {
        this.originalFileNameCopy = pOriginalFileNameCopy;
    }

    public Long getSourceId() {
        return sourceId;
    }

    /**
     * A null source id leaves the Long column empty.
     */
    public void setSourceId(final Long aFactPk) {
        this.sourceId = aFactPk;
    }

    /**
     * A new bean starts at false, and since the flag is excluded from JSON, a deserialised bean
     * also reads false until it is set.
     */
    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(final boolean aUpload) {
        this.uploaded = aUpload;
    }

    public Long getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(Long documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public Long getFormatId() {
        return formatId;
    }

    public void setFormatId(Long formatId) {
        this.formatId = formatId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * currentFileName is stored separately from the original file name and its copy; a setter call
     * changes only this column.
     */
    public String getCurrentFileName() {
        return currentFileName;
    }

    public void setCurrentFileName(String currentFileName) {
        this.currentFileName = currentFileName;
    }
}
