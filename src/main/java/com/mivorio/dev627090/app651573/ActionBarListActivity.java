/*
 * Abstract activity base that joins MivorioActivity with the list item-click callback, leaving
 * onItemClick for each concrete subclass to implement.
 */
package com.mivorio.dev627090.app651573;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
}

//********************************************************************************
// end of file
//********************************************************************************
