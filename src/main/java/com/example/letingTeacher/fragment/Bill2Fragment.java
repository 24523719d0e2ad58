/*
 * Finished-orders tab; it supplies only the transaction code that BillListFragment sends.
 */
package com.example.letingTeacher.fragment;

import com.example.letingTeacher.util.TransCode;

/**
 * BillActivity's 已完成 (finished) orders tab.
 */
public class Bill2Fragment extends BillListFragment {

	@Override
	protected String getTransCode() {
		return TransCode.FINISHED_ORDER_LIST;
	}
}
