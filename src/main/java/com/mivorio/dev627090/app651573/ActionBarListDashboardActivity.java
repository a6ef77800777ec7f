/*
 * Abstract base that joins DashboardActivity with the list item-click callback, leaving
 * onItemClick for each concrete subclass to implement.
 */
package com.mivorio.dev627090.app651573;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}

//********************************************************************************
// end of file
//********************************************************************************
