// Stand-in for corebounce's CBCombo: CityEngine's combo box (here a plain SWT Combo).
package org.corebounce.ui;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class CBCombo extends Combo {
	public CBCombo(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
