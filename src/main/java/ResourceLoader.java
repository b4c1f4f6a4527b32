/**
 * Loads a resource by id. Composite ids combine a base resource with an optional second one
 * merged over it.
 */
public final class ResourceLoader {
    public static byte[] loadResource(int srcId) {
        // An id is composite only when bits 24-28 hold 6 and bits 16-23 are clear.
        if ((srcId & 0x1f000000) == 100663296) {
            int mapIndex = srcId & 32767;
            if ((srcId & 16711680) == 0) {
                int baseId = ResourceLoader2.idMap[mapIndex];
                mapIndex += 2;
                int overlayId = ResourceLoader2.idMap[mapIndex];
                // The base may itself be composite; a missing overlay leaves the base unmerged.
                byte[] base = loadResource(baseId);
                byte[] overlay = ResourceLoader2.getBytes(overlayId);
                return overlay == null ? base : ByteMerger.merge(base, overlay);
            }
        }
        return ResourceLoader2.getBytes(srcId);
    }
}
