/*
 * Wraps a list of beans sent back to a client, together with a total count and a last-update date,
 * and lets callers append to it or iterate over it without checking for a null list. The list
 * starts empty, but setBeans may replace it with null. The append, iterate and emptiness methods
 * therefore each treat null as an empty list. The size is stored on its own and is never worked
 * out from the list.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ListResponse<R extends AbstractBeans> implements Iterable<R> {
    /**
     * Starts as an empty ArrayList, so either init method can append to a new instance at once.
     */
    protected List<R> beans = new ArrayList<R>();

    /**
     * Represente la derniere date de mise a jour de la liste des enregistrement. Permet
     * de lancer des recherche en fonction d'une date.
     */
    @JsonDeserialize(using=DateTimeDeserializer.class)
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL, using=DateTimeSerializer.class)
    protected Date lastUpdateDate;

    /**
     * Represente le nombre total L'enregistrement presents
     */
    protected int size;

    public List<R> getBeans() {
        return beans;
    }

    public void setBeans(List<R> aBeans) {
        beans = aBeans;
    }

    /**
     * Appends every element of aBean in order, after rebuilding the list if setBeans left it null;
     * duplicates are kept.
     */
    public void initFromRestBeansList(List<R> aBean) {
        if (beans == null) {
            beans = new ArrayList<R>();
        }
        beans.addAll(aBean);
    }

    public void initFromRestBeans(R aBean) {
        if (beans == null) {
            beans = new ArrayList<R>();
        }
        beans.add(aBean);
    }

    /**
     * Only records the value it is given; nothing here ties it to beans.size(), so after appends
     * the two can differ.
     */
    public void setSize(int aObjectListSize) {
        this.size = aObjectListSize;
    }

    public int getSize() {
        return size;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date aLastUpdateDate) {
        this.lastUpdateDate = aLastUpdateDate;
    }

    @Override
    public String toString() {
        return "ListResponse [beans=" + beans + ", lastUpdateDate="
                + lastUpdateDate + ", size=" + size + "]";
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<R> iterator() {
        // A null list gives a fresh empty iterator, so a for-each over a response never throws
        // here.
        if (beans == null) {
            return new ArrayList<R>().iterator();
        }

        return beans.iterator();

    }
    
    public boolean isEmpty() {
      return beans == null || beans.isEmpty();
    }

    public void setEmpty(boolean empty) {
    }

}
