/*
 * Gives the shared AbstractDao base the MenuBeans type and looks menus up by key through it.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.MenuBeans;
import fr.raldario.core.dao.MenuDao;
import fr.raldario.core.dao.environment.Environment;

public class MenuDaoImpl extends AbstractDao<MenuBeans> implements MenuDao {

	public MenuDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public MenuBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, MenuBeans.class);
	}
	
}
