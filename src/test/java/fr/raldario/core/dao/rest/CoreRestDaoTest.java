package fr.raldario.core.dao.rest;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.LoginException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.springframework.http.HttpStatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The core rest DAOs against the server stand-in: login, a catalog sync, a created bean in the next
 * sync, a photo uploaded then downloaded with its fact.
 */
public class CoreRestDaoTest extends RestDaoTestCase {

    @Test
    public void connectReturnsTheUserAndRefusesAWrongPassword() {
        // The base environment carries the password "secret1", and connect returns sampler 100
        // with that password.
        final UserBeans user = new UserDaoImpl(mContext).connect(mEnvironment);
        assertEquals("100", user.getServerPK());
        assertEquals("PRELEV", user.getRoleCode());

        try {
            // Same sampler, wrong password: connect must throw LoginException carrying HTTP 401,
            // so fail() is reached only if it returns.
            new UserDaoImpl(mContext).connect(environment("wrong"));
            fail();
        } catch (final LoginException e) {
            assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
        }
    }

    @Test
    public void catalogsAreAskedOnlyForWhatChangedSinceTheLastSync() {
        final Long[] types = {CatalogDao.TYPE_DMDIV, CatalogDao.TYPE_FACT_DOCUMENT_TYPE};
        final List<CatalogBeans> first = new CatalogDaoImpl(mContext).findByTypes(mEnvironment, types);
        assertEquals(4, first.size());

        // The first call moved the sync date, so asking again for the same types returns nothing.
        assertTrue(new CatalogDaoImpl(mContext).findByTypes(mEnvironment, types).isEmpty());
        // a look-up by id answers at every login, whatever its sync date
        final String labpad = CatalogDao.DMDIV_LABPAD.toString();
        // This first look-up by id also syncs; the second one still returning LabPad shows that an
        // id look-up is not filtered by that date.
        new CatalogDaoImpl(mContext).find(mEnvironment, labpad);
        assertEquals("LabPad", new CatalogDaoImpl(mContext).find(mEnvironment, labpad).getLabel());
    }

    @Test
    public void aCreatedVideoSeenComesBackInTheNextSync() {
        final VideoSeenDaoImpl dao = new VideoSeenDaoImpl(mContext);
        // One seeded entry on the first sync, which also sets the date the next find starts from.
        assertEquals(1, dao.find(mEnvironment).size());

        final VideoSeenBeans seen = new VideoSeenBeans();
        seen.setVideoId(71L);
        seen.setSync(false);
        final String serverPK = dao.create(mEnvironment, seen).getServerPK();

        // Only the entry created after that date comes back, so the single result must carry the
        // server key from create and video id 71.
        final List<VideoSeenBeans> changed = dao.find(mEnvironment);
        assertEquals(1, changed.size());
        assertEquals(serverPK, changed.get(0).getServerPK());
        assertEquals(Long.valueOf(71L), changed.get(0).getVideoId());
    }

    @Test
    public void anUploadedPhotoIsDownloadedAgainWithItsFact() throws IOException {
        final byte[] photo = {1, 2, 3};
        // The last assertion resolves the link against the files directory, so the photo is
        // written there before the upload.
        Files.write(new File(mContext.getFilesDir(), "photo.jpg").toPath(), photo);
        final EnclosureBeans enclosure = new EnclosureBeans();
        enclosure.setLink("photo.jpg");
        enclosure.setOriginalFileName("photo.jpg");
        final FactBeans fact = new FactBeans();
        fact.setEnclosure(enclosure);
        fact.setSync(false);
        final FactBeans created = new FactDaoImpl(mContext).create(mEnvironment, fact);
        new EnclosureDaoImpl(mContext).upload(mEnvironment, enclosure);

        // The read below follows the link held by the created fact's enclosure rather than
        // assuming it is still photo.jpg.
        new EnclosureDaoImpl(mContext).download(mEnvironment, created);
        assertArrayEquals(photo, Files.readAllBytes(new File(mContext.getFilesDir(), created.getEnclosure().getLink()).toPath()));
    }
}
