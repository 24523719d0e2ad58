/*
 * Unfinished-orders tab; it supplies only the transaction code that BillListFragment sends.
 */
package com.example.letingTeacher.fragment;

import com.example.letingTeacher.util.TransCode;

/**
 * BillActivity's 未完成 (unfinished) orders tab.
 */
public class Bill1Fragment extends BillListFragment {

	@Override
	protected String getTransCode() {
		return TransCode.UNFINISH_ORDER_LIST;
	}
}
