/*
 * Maps a key to a host name by hashing the configured asset name and the key into one of 4096
 * partitions, then resolving that partition through the PartitionMap's partition table and host
 * index. locate takes the first node index in the partition's list, and locateProlesNode picks a
 * random later one. Each returns the host only when its availability flag is true. nsMap must be
 * set, by constructor or setter, before either is called. Hashing reuses a per-thread byte buffer.
 */
package cn.com.dorrario.sc.client.loc;

import cn.com.dorrario.sc.client.KeyLocator;
import cn.com.dorrario.sc.obj.PartitionMap;

import gnu.crypto.hash.RipeMD160;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DefaultLocator implements KeyLocator {
	private String asns;
	private String asset;

	public void setAsns(String asns) {
		this.asns = asns;
	}

	public void setAsset(String asset) {
		this.asset = asset;
	}

	public String getAsns() {
		return this.asns;
	}

	public String getAsset() {
		return this.asset;
	}

	/**
	 * @return the nsMap
	 */
	public PartitionMap getNsMap() {
		return nsMap;
	}

	/**
	 * @param nsMap
	 *            the nsMap to set
	 */
	public void setNsMap(PartitionMap nsMap) {
		this.nsMap = nsMap;
	}

	public DefaultLocator() {
	}

	public DefaultLocator(PartitionMap nsMap) {
		this.nsMap = nsMap;
	}

	private PartitionMap nsMap;

	/**
	 * Each thread gets its own 8192-byte scratch buffer, so concurrent calls never overwrite each
	 * other's encoded bytes; the set name, marker and key together must fit in it.
	 */
	private static final ThreadLocal<byte[]> BufferThreadLocal = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[8192];
		}
	};

	private static byte[] getBuffer() {
		return BufferThreadLocal.get();
	}

	public static final int PARTITIONS = 4096;
	/**
	 * Type marker byte written between the set bytes and the key bytes before hashing.
	 */
	public static final int STRING = 3;

	// Writes the UTF-8 bytes of s into buf at offset and returns the number of bytes written.
	// Characters beyond the two-byte range fall back to String.getBytes for the whole string.
	private static int stringToUtf8(String s, byte[] buf, int offset) {
		if (s == null) {
			return 0;
		}

		int length = s.length();
		int startOffset = offset;

		for (int i = 0; i < length; i++) {
			int c = s.charAt(i);

			// ASCII takes one byte; chars up to 0x7FF take two, e.g. 0xE9 gives 0xC0|3 = 0xC3 and
			// 0x80|0x29 = 0xA9.
			if (c < 0x080) {
				buf[offset++] = (byte) c;
			} else if (c < 0x800) {
				buf[offset++] = (byte) (0xC0 | (c >> 6));
				buf[offset++] = (byte) (0x80 | (c & 0x3f));
			} else {
				// A char needing three bytes re-encodes the whole string from startOffset,
				// overwriting any bytes already written for it.
				try {
					byte[] value = s.getBytes("UTF8");
					System.arraycopy(value, 0, buf, startOffset, value.length);
					return value.length;
				} catch (UnsupportedEncodingException uee) {
					throw new RuntimeException("UTF8 encoding is not supported.");
				}
			}
		}
		return offset - startOffset;
	}

	/**
	 * Lays the buffer out as [set bytes][3][key bytes] and hashes the set, then marker plus key; a
	 * null set contributes zero bytes, so the marker sits at index 0.
	 */
	private byte[] computeDigest(String setName, String key) {
		byte[] buffer = getBuffer();
		int setLength = stringToUtf8(setName, buffer, 0);
		buffer[setLength] = STRING;
		int keyLength = stringToUtf8(key, buffer, setLength + 1);
		RipeMD160 md = new RipeMD160();

		md.update(buffer, 0, setLength); // set
		md.update(buffer, setLength, keyLength + 1); // type marker + key
		return md.digest();
	}

	private static int littleBytesToInt(byte[] buf, int offset) {
		// Little-endian: bytes 01 02 03 04 give 0x04030201.
		return ((buf[offset + 0] & 0xff) << 0) | ((buf[offset + 1] & 0xff) << 8) | ((buf[offset + 2] & 0xff) << 16)
				| ((buf[offset + 3] & 0xff) << 24);
	}

	@Override
	public String locate(String key) {
		if (nsMap.getAllNodes() == null || nsMap.getAllNodes().size() == 0) {
			return null;
		} else if (nsMap.getAllNodes().size() == 1) {
			// 只有一个节点时，直接返回第一个可用节点
			for (Map.Entry<String, Boolean> en : nsMap.getAllNodes().entrySet()) {
				// With a single node the hash and partition table are skipped; that node is
				// returned only if flagged available.
				if (en.getValue()) {
					return en.getKey();
				}
			}
			return null;
		} else {
			byte[] digest = computeDigest(asset, key);

			// Masking to 16 bits then taking mod 4096 keeps the low 12 bits: 0x04030201 & 0xffff =
			// 0x0201 = 513, and 513 % 4096 = 513.
			int partition = (littleBytesToInt(digest, 0) & 0xffff) % PARTITIONS;

			// floorEntry picks the greatest table key not above the partition, so table keys act
			// as range starts and one must exist at or below every value from 0 to 4095.
			int nodeIndex = nsMap.getPartitions().floorEntry(partition).getValue().get(0);

			String host = nsMap.getHostIndexMap().get(nodeIndex);
			return nsMap.getAllNodes().get(host) ? host : null;
		}
	}

	@Override
	public String locateProlesNode(String key) {
		// A replica needs at least two configured nodes.
		if (nsMap.getAllNodes() == null || nsMap.getAllNodes().size() < 2) {
			return null;
		} else {
			byte[] digest = computeDigest(asset, key);

			int partition = (littleBytesToInt(digest, 0) & 0xffff) % PARTITIONS;

			List<Integer> hostPartition = nsMap.getPartitions().floorEntry(partition).getValue();

			// 只有主分区时，副本无法定位
			if (hostPartition.size() == 1) {
				return null;
			} else {
				// 随机定位到一个拷贝节点
				int randomIndex = new Random().nextInt(hostPartition.size() - 1) + 1;
				int nodeIndex = hostPartition.get(randomIndex);

				String host = nsMap.getHostIndexMap().get(nodeIndex);

				return nsMap.getAllNodes().get(host) ? host : null;
			}
		}
	}

	@Override
	public Collection<String> getAllNodes() {
		if (getNsMap() == null || getNsMap().getAllNodes() == null) {
			return null;
		} else {
			// Returns the map's key view, which includes nodes flagged unavailable.
			return getNsMap().getAllNodes().keySet();
		}
	}
}
