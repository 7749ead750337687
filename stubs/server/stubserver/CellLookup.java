/*
 * Stand-in for the third-party cell-position lookup that the app posts to http://www.google.cn/glm/mmap
 * (common/BaseIDToLocation.getGsmInfo), for tests and local runs only. It is served by the stand-in server as
 * POST /glm/mmap; the tests and the README start command route that host to it as an HTTP proxy.
 *
 * Request, as sendDataFormat writes it: 31 fixed bytes, then CID, LAC, MNC and MCC as 4-byte big-endian ints,
 * then 8 fixed bytes. Reply, in the layout getGsmInfo reads: 3 bytes (zero), a status int, and for status 0 the
 * latitude and longitude in micro-degrees, the accuracy in metres, two ints and a UTF string (zero, empty). The
 * position comes from the seed's cells table; an unknown cell or a short request gets status 1 and nothing more.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

final class CellLookup {

    private static final int CELL_OFFSET = 31;

    private CellLookup() {
    }

    static byte[] answer(Store store, byte[] request) throws IOException {
        Store.Gsm cell = null;
        if (request.length >= CELL_OFFSET + 16) {
            ByteBuffer in = ByteBuffer.wrap(request, CELL_OFFSET, 16);
            int cid = in.getInt();
            int lac = in.getInt();
            int mnc = in.getInt();
            int mcc = in.getInt();
            for (Store.Gsm c : store.cells) {
                String[] id = c.baseId.split("\\|");
                if (Integer.parseInt(id[0]) == mcc && Integer.parseInt(id[1]) == mnc
                        && Integer.parseInt(id[2], 16) == lac && Integer.parseInt(id[3], 16) == cid) {
                    cell = c;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(cell == null ? 1 : 0);
        if (cell != null) {
            out.writeInt((int) Math.round(cell.lat * 1E6));
            out.writeInt((int) Math.round(cell.lng * 1E6));
            out.writeInt((int) Math.round(cell.accuracy));
            out.writeInt(0);
            out.writeInt(0);
            out.writeUTF("");
        }
        return bytes.toByteArray();
    }
}
