/*
 * Handles a menu state's actions by code: 0 builds the state's data array and fills TextViewer
 * with its options, 1 sets the viewer's bounds, 2 paints the viewer and 3 stores the selected
 * item. Every action except 0 returns context, possibly updated.
 */
import javax.microedition.lcdui.Graphics;

public final class StateHandler {
    private static int[] sizes = new int[]{4, 0};

    public static Object[] dispatch(int state_index, int action, Object[] state_data, Object[] context) {
        Object[] result;
        switch (action) {
            case 0: {
                // The result has sizes[0] + 2 = 6 slots. Slots 0 and 1 come from state_data, 3 and
                // 4 hold the labels and extras, and 5 holds state_data[2], while slot 2 stays null
                // here.
                result = new Object[sizes[0] + 2];
                System.arraycopy(state_data, 0, result, 0, 2);
                result[5] = state_data[2];
                int[] config = (int[])result[1];
                String[] labels;
                String[] extras;
                // Labels are resolved only when config[2] is negative. Otherwise the viewer gets
                // null lists.
                if (config[2] < 0) {
                    labels = (String[])GameController.resolveLabels(0, 0, result);
                    extras = (String[])GameController.resolveLabels(0, 1, result);
                } else {
                    extras = null;
                    labels = null;
                }
                result[3] = labels;
                result[4] = extras;
                // A resolved extras array must hold at least two strings, since both are passed
                // on.
                TextViewer.showOptions(labels, config[1], extras == null ? null : extras[0], extras == null ? null : extras[1]);
                // line of the matching index, or the length when none matches
                int line = 0;
                while (line < TextViewer.itemIndices.length && config[3] != TextViewer.itemIndices[line]) {
                    ++line;
                }
                TextViewer.selectLine(line);
                break;
            }
            case 2: {
                TextViewer.paint((Graphics)state_data[0]);
                result = context;
                break;
            }
            case 1: {
                if (context != null) {
                    context[2] = state_data[0];
                }
                int[] position = (int[])state_data[0];
                // state_data[0] must be an int array of at least five values, which are passed to
                // setBounds and also saved in context[2].
                TextViewer.setBounds(position[0], position[1], position[2], position[3], position[4]);
                result = context;
                break;
            }
            // Action 0 matches this stored index against itemIndices to reselect the line. There is
            // no break, so this falls through and returns context.
            case 3: {
                ((int[])context[1])[3] = TextViewer.itemIndices[TextViewer.selectedLine];
            }
            default: {
                result = context;
            }
        }
        return result;
    }
}
