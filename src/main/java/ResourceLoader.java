/**
 * Loads a resource by id. Composite ids combine a base resource with an optional second one
 * merged over it.
 */
public final class ResourceLoader {
    public static byte[] loadResource(int srcId) {
        // An id is composite only when bits 24-28 hold 6 and bits 16-23 are clear.
        if ((srcId & 0x1f000000) == 100663296) {
            int objIdx = srcId & 32767;
            if ((srcId & 16711680) == 0) {
                int id1 = ResourceLoader2.idMap[objIdx];
                objIdx += 2;
                int id2 = ResourceLoader2.idMap[objIdx];
                // The base may itself be composite; a missing overlay leaves the base unmerged.
                byte[] result = loadResource(id1);
                byte[] tmp = ResourceLoader2.getBytes(id2);
                return tmp == null ? result : ByteMerger.merge(result, tmp);
            }
        }
        return ResourceLoader2.getBytes(srcId);
    }
}
