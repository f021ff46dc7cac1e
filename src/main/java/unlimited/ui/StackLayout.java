/*
 * A LayoutManager that stacks a container's visible children from top to bottom, each stretched to
 * the container's inner width at its own preferred height, with a fixed gap after each. The size
 * queries take the widest child and the summed child heights plus the insets, and hidden children
 * take no space in the layout.
 */
package unlimited.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class StackLayout implements LayoutManager {

	private int gap = 0;

	public StackLayout() {
		this(0);
	}

	/**
	 * A negative gap is clamped to 0, so -3 behaves like 0.
	 */
	public StackLayout(int gap) {
		super();
		if (gap < 0) {
			this.gap = 0;
		} else
			this.gap = gap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	/**
	 * Moves the top edge down by each visible child's height plus gap. Example: insets of 5 on
	 * every side, width 200, gap 4 and children 20 and 30 high give bounds (5, 5, 190, 20) and (5,
	 * 29, 190, 30).
	 */
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int lineWidth = parent.getSize().width - insets.left - insets.right;
		int numComponents = parent.getComponentCount();
		if (numComponents == 0) {
			return;
		}
		int left = insets.left, top = insets.top;
		for (int i = 0; i < numComponents; ++i) {
			Component component = parent.getComponent(i);
			if (component.isVisible()) {
				Dimension dim = component.getPreferredSize();
				component.setBounds(left, top, lineWidth, dim.height);
				top += dim.height + gap;
			}
		}
	}

	/**
	 * Uses minimum sizes, but adds one gap for every child, hidden ones included, so with hidden
	 * children this height can exceed preferredLayoutSize.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int maxWidth = 0;
		int totalHeight = 0;
		int numComponents = parent.getComponentCount();
		for (int i = 0; i < numComponents; ++i) {
			Component component = parent.getComponent(i);
			if (component.isVisible()) {
				Dimension dim = component.getMinimumSize();
				maxWidth = Math.max(maxWidth, dim.width);
				totalHeight += dim.height;
			}
		}
		return new Dimension(maxWidth + insets.left + insets.right,
				totalHeight + insets.top + insets.bottom + gap * numComponents);
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int maxWidth = 0;
		int totalHeight = 0;
		int numVisible = 0;
		int numComponents = parent.getComponentCount();
		for (int i = 0; i < numComponents; ++i) {
			Component component = parent.getComponent(i);
			if (component.isVisible()) {
				Dimension dim = component.getPreferredSize();
				maxWidth = Math.max(maxWidth, dim.width);
				totalHeight += dim.height;
				++numVisible;
			}
		}
		// Preferred sizes, and a gap for each visible child only, so it matches the heights that
		// layoutContainer actually assigns.
		return new Dimension(maxWidth + insets.left + insets.right,
				totalHeight + insets.top + insets.bottom + gap * numVisible);
	}

	public void removeLayoutComponent(Component comp) {
	}
}
