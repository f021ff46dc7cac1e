/*
 * Drives the row list's key and item listeners directly with hand-built AWT events, then checks
 * the rows and the selection. JUnit makes a fresh instance for each test, so every test starts
 * from rows "a", "b" and "c". Moves with nothing selected, or on an empty list, must leave the
 * rows as they are.
 */
package unlimited.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The cart's row list: selection and moves at its edges. */
class ItemListTest {
    final ItemList list = new ItemList();

    ItemListTest() {
        for ( String row : List.of("a", "b", "c") ) {
            list.addItem(row, "");
        }
    }

    void key(int code) {
        list.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    void click(int row) {
        // The row index goes in as the event id and the list itself as the item, so the row a
        // click stands for is what getID() returns.
        list.itemStateChanged(new ItemEvent(list, row, list, ItemEvent.SELECTED));
    }

    @Test
    void selectionAndMovesStayInsideTheList() {
        list.moveDown();
        assertEquals(List.of("a", "b", "c"), list.getAllItems());
        // Shift is pressed and not yet released, so the click on row 1 selects the range a through
        // b.
        key(KeyEvent.VK_SHIFT);
        click(1);
        assertEquals(List.of("a", "b"), list.getSelectedItems());
        list.keyReleased(new KeyEvent(list, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        click(2);
        key(KeyEvent.VK_DOWN);
        assertEquals(List.of("c"), list.getSelectedItems());
        key(KeyEvent.VK_UP);
        assertEquals(List.of("b"), list.getSelectedItems());
        click(2);
        list.removeSelectedItems();
        list.moveUp();
        assertEquals(List.of("a", "b"), list.getAllItems());
        click(1);
        list.clearItems();
        list.moveUp();
        assertEquals(0, list.getAllItems().size());
    }

    @Test
    void aMovedRowKeepsTheMouseListener() {
        MouseListener listener = new MouseAdapter() {};
        list.addMouseListener(listener);
        click(1);
        list.moveUp();
        assertEquals(List.of("b", "a", "c"), list.getAllItems());
        // Component 0 is checked for the listener once b has moved up into the first place.
        assertTrue(List.of(list.getComponent(0).getMouseListeners()).contains(listener));
    }
}
