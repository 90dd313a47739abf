/*
 * DAO for order lines that adds only a typed find on the shared base DAO; OrderHeaderDaoImpl uses
 * it to write the lines of each header.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.OrderLineDao;

public class OrderLineDaoImpl extends AbstractDao<OrderLineBeans> implements OrderLineDao {

	public OrderLineDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public OrderLineBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, OrderLineBeans.class);
	}

}
