/*
 * Checks TubeTree's choice of tubes for a set of analyses built in memory, without any screen.
 * Each analysis links tube codes under one group id and one coordinator, AND or OR. The counts
 * helper walks the node TubeTree returns up through its parents and counts each tube once per
 * distinct group on that path. The tests compare those counts: AND tubes shared within a group, OR
 * tubes resolved to the choice that adds the fewest tubes, and tubes of another form dropped as
 * choices.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.tube.TubeNode;
import fr.raldario.thuit.tube.TubeTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tube counts of a visit (TubeTree): shared tubes per group, and the OR choices that add the fewest tubes. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class VisitTubeTreeTest {

    /**
     * Coordinator and form ids come from the catalog DAO. Every built tube gets the standard form,
     * and the tree is asked for that same form.
     */
    private static final Long AND = CatalogDao.TUBE_COORDINATOR_AND;
    private static final Long OR = CatalogDao.TUBE_COORDINATOR_OR;
    private static final Long FORM = CatalogDao.TUBE_FORM_STANDARD;

    @Test
    public void andTubesAreSharedWithinAGroupOnly() {
        // Group 1's two EDTA analyses need one tube together, while group 2 needs its own EDTA and
        // a CIT, so EDTA counts 2 and CIT counts 1.
        final Map<String, Integer> counts = counts(analysis(1L, AND, "EDTA"), analysis(1L, AND, "EDTA"), analysis(2L, AND, "EDTA", "CIT"));
        assertEquals(2, (int) counts.get("EDTA"));
        assertEquals(1, (int) counts.get("CIT"));
    }

    @Test
    public void orTubesPickTheChoiceThatAddsFewestTubes() {
        // HEPA|EDTA goes with the EDTA already needed; EDTA|CIT and CIT|HEPA then share one tube.
        assertEquals(Map.of("EDTA", 1), counts(analysis(1L, AND, "EDTA"), analysis(1L, OR, "HEPA", "EDTA")));
        // With no tube yet needed, CIT is the one code both OR pairs share, so one CIT tube serves
        // both.
        assertEquals(Map.of("CIT", 1), counts(analysis(1L, OR, "EDTA", "CIT"), analysis(1L, OR, "CIT", "HEPA")));
        // A tube of another form is no choice at all.
        final BiologyAnalysisBeans greiner = analysis(1L, OR, "HEPA", "EDTA");
        // The first link (HEPA, as built) takes the Greiner form, so only EDTA remains as a choice
        // for a tree built on the standard form.
        greiner.getTubeList().iterator().next().getTube().setFormId(CatalogDao.TUBE_FORM_GREINER);
        assertEquals(Map.of("EDTA", 1), counts(greiner));
    }

    /** The distinct groups per tube on the path the tree keeps, as a visit counts its tubes. */
    private static Map<String, Integer> counts(final BiologyAnalysisBeans... pAnalyses) {
        final Map<String, Set<Long>> groups = new HashMap<>();
        // The tree's result is the bottom of the chosen path. Following parents until null visits
        // every node on that path, and nodes without a tube are skipped.
        for (TubeNode node = TubeTree.getTree(Arrays.asList(pAnalyses), FORM); node != null; node = node.getParent()) {
            if (node.getTube() != null) {
                // A set per tube keeps one entry per group, so repeats of a tube within a group
                // count once.
                groups.computeIfAbsent(node.getTube(), t -> new HashSet<>()).add(node.getGroupId());
            }
        }
        final Map<String, Integer> counts = new HashMap<>();
        groups.forEach((tube, ids) -> counts.put(tube, ids.size()));
        return counts;
    }

    /**
     * The counter is shared across all calls and tests and never reset, so it gives every link a
     * distinct serverPK.
     */
    private static int sequence;

    private static BiologyAnalysisBeans analysis(final Long pGroup, final Long pCoordination, final String... pTubes) {
        final List<BiologicalAnalysisTubeBeans> links = new ArrayList<>();
        for (final String code : pTubes) {
            final TubeBeans tube = new TubeBeans();
            tube.setServerPK(code);
            tube.setFormId(FORM);
            final BiologicalAnalysisTubeBeans link = new BiologicalAnalysisTubeBeans();
            link.setServerPK(String.valueOf(++sequence));
            // All tubes of one analysis share the coordinator passed in.
            link.setCoordinationId(pCoordination);
            link.setTube(tube);
            links.add(link);
        }
        final BiologyAnalysisBeans analysis = new BiologyAnalysisBeans();
        analysis.setGroupingId(pGroup);
        analysis.setTubeList(links);
        return analysis;
    }
}
