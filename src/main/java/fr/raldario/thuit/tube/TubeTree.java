/*
 * Chooses, for one form, a set of tubes that covers a list of biology analyses. It returns the
 * result as the deepest node of a TubeNode chain, which callers read by walking up the parents.
 * Analyses whose tubes are joined by AND, or that have a single tube, add all their tubes for the
 * form to the chain. Analyses joined by OR need only one of their tubes, so orNode tries every
 * combination depth first. It keeps the end node whose chain has the fewest distinct tube and
 * group pairs.
 */
package fr.raldario.thuit.tube;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TubeTree {
	public static TubeNode getTree(final @NonNull List<BiologyAnalysisBeans> pBiologyAnalysises,
                                   @NonNull Long pFormId) {
		// The empty root has no tube, so no node's value counts it.
		TubeNode root = new TubeNode();
		root = andNode(pBiologyAnalysises, pFormId, root);
		// Without OR analyses, this returns the end of the AND chain, which is the empty root
		// itself when no AND tube matched the form.
		return orNode(pBiologyAnalysises, pFormId, root);
	}

	/**
	 * Appends one node per matching tube, in analysis and tube order, and returns the newest node,
	 * so the OR search builds on top of the whole AND chain.
	 */
	private static TubeNode andNode(List<BiologyAnalysisBeans> pBiologyAnalysises, Long pFormId, TubeNode root) {
		// get non coordinating
		for(BiologyAnalysisBeans analyse : getAnalysisSubList(pBiologyAnalysises, pFormId, CatalogDao.TUBE_COORDINATOR_AND)) {
			for(BiologicalAnalysisTubeBeans tube : analyse.getTubeList()) {
				if(pFormId.equals(tube.getTube().getFormId())) {
					TubeNode node = new TubeNode(tube.getTube().getServerPK(), analyse.getGroupingId());
					node.setParent(root);
					root = node;
				}
			}
		}

		return root;
	}

	private static TubeNode orNode(final @NonNull List<BiologyAnalysisBeans> pBiologyAnalysises,
                                   @NonNull Long pFormId, TubeNode pRoot) {
		List<BiologyAnalysisBeans> analysises = getAnalysisSubList(pBiologyAnalysises, pFormId,
                CatalogDao.TUBE_COORDINATOR_OR);
		if(analysises.isEmpty()) {
			// pas de coordinations
			return pRoot;
        }

		// Records, for each OR analysis index, which tube position is on the current path, so
		// backtracking can resume at the next one.
		final SparseIntArray tubeStack = new SparseIntArray();
        TubeNode best = null;
		int index = 0;
		int subIndex = 0;
		List<BiologicalAnalysisTubeBeans> selectedLevel;
		BiologicalAnalysisTubeBeans selectedTube;
		do {
			// The list is rebuilt at every descent, so sorting by server key is what keeps a given
			// subIndex pointing at the same tube each time this level is revisited.
			selectedLevel = getTubeSubList(analysises.get(index).getTubeList(), pFormId);
			Collections.sort(selectedLevel, (b, t1) -> b.getServerPK().compareTo(t1.getServerPK()));

			selectedTube = selectedLevel.get(subIndex);

			final TubeNode child = new TubeNode(selectedTube.getTube().getServerPK(),
                    analysises.get(index).getGroupingId());
			// The child's value counts the AND chain plus the tubes chosen at earlier levels.
			child.setParent(pRoot);
			tubeStack.put(index, subIndex);

			index += 1;
			// Every OR analysis now has a chosen tube, so this complete path is compared with the
			// best one so far.
			if(index >= analysises.size()) {

                // The strict comparison keeps the first path found among equal scores. For
                // example, if A has tubes t1,t2 and B has t1,t3, both in one group, the paths
                // t1-t1, t1-t3, t2-t1 and t2-t3 score 1, 2, 2 and 2, so t1-t1 wins.
                if(best == null || best.getValue() > child.getValue()) {
					best = child;
				}
                // Stays on the last level and tries its next tube.
                index -= 1;
                pRoot = child.getParent();
                subIndex += 1;

                // When a level is exhausted, the search steps back one level, moves up to that
                // level's parent node and resumes after the tube recorded for it; the reloaded
                // list is used only for its size.
                while (subIndex >= selectedLevel.size()) {
                    index -= 1;
                    pRoot = pRoot.getParent();
                    subIndex = tubeStack.get(index) + 1;

                    if (index >= 0) {
                        selectedLevel = getTubeSubList(analysises.get(index).getTubeList(),
                                pFormId);
                    }
				}
			} else {
				// Descends: the new child becomes the parent for the next analysis, starting at
				// its first tube.
				pRoot = child;
                subIndex = 0;
			}
		} while(index >= 0);

		return best;
	}

	/**
	 * récupère une liste d'analyse qui ont toutes un tube en cours pour la coordination donnée
	 */
	private static List<BiologyAnalysisBeans> getAnalysisSubList(final List<BiologyAnalysisBeans> pBiologyAnalysises, Long pFormId, Long pCoordinatorId) {
		final List<BiologyAnalysisBeans> analysises = new ArrayList<>();

		for(BiologyAnalysisBeans analysis : pBiologyAnalysises) {
			if(matchCoordinator(getTubeSubList(analysis.getTubeList(), pFormId), pCoordinatorId)) {
				analysises.add(analysis);
			}
		}

		return analysises;
	}

	/**
	 * indique si les tubes correspondent à la coordination donnée
	 * (un tube seul ou sans coordination compte comme "et")
	 */
	private static boolean matchCoordinator(List<BiologicalAnalysisTubeBeans> pAnalysisTubes, Long pCoordinatorId) {
		// An analysis with no tube for the form is in neither list. Otherwise, the first tube
		// whose coordination is null or equals the requested one decides; for example, [OR, OR]
		// matches OR but not AND, while [null, OR] matches only AND.
		if(pAnalysisTubes.isEmpty()) {
			return false;
		}

		if(pAnalysisTubes.size() == 1) {
			return pCoordinatorId.equals(CatalogDao.TUBE_COORDINATOR_AND);
		}

		for(BiologicalAnalysisTubeBeans tube : pAnalysisTubes) {
			if(tube.getCoordinationId() == null) {
				return pCoordinatorId.equals(CatalogDao.TUBE_COORDINATOR_AND);
			}

			if(pCoordinatorId.equals(tube.getCoordinationId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps the tubes whose form id equals the given form, in the collection's iteration order;
	 * the list is empty when none match.
	 */
	private static List<BiologicalAnalysisTubeBeans> getTubeSubList(Collection<BiologicalAnalysisTubeBeans> pAllTubes, Long pFormId) {
		final List<BiologicalAnalysisTubeBeans> tubes = new ArrayList<>();

		for(BiologicalAnalysisTubeBeans tube : pAllTubes) {
			if(pFormId.equals(tube.getTube().getFormId())) {
				tubes.add(tube);
			}
		}
		
		return tubes;
	}
}
