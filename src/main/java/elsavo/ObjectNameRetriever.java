/*
 * Works out the display path of one object file under a base directory, its type from the file
 * extension, whether it meets a minimum format version, and the object name stored inside it. The
 * constructor sets the relative path and the property codes for each type. getInformation must be
 * called afterwards to read the file, and the getters then report the results. Text types are
 * scanned line by line for a version line and a name line, blobs for a FILE_FORMAT number, and
 * cube and dimension files through TM1BinaryFile. A stored name replaces the path's file stem only
 * when the two differ just in case, and stems starting with '}' are recased from a shared lookup
 * table.
 */
package elsavo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ObjectNameRetriever {
	/**
	 * Each type has a minimum format version and, for text types, a numeric property code. A file
	 * counts as current when its stored version is at least its type's minimum, and text files
	 * mark their name line with the property code.
	 */
	public static final short SubsetUnicodeVersion = 100;
	public static final short SubsetNameProperty = 284;

	public static final short ViewNameProperty = 390;
	public static final short ViewUnicodeVersion = 100;

	public static final short ChoreUnicodeVersion = 9;
	public static final short ChoreNameProperty = 535;

	public static final short ProcessUnicodeVersion = 100;
	public static final short ProcessNameProperty = 602;

	public static final short CubeUnicodeVersion = 1400;

	public static final short DimensionUnicodeVersion = 2700;

	/**
	 * Cube and dimension name codes are both 101 but are matched differently: as an entry id in a
	 * cube footer, and as a header word in a dimension file.
	 */
	public static final short DimensionNameProperty = 101;
	public static final short CubeNameProperty = 101;

	public static final short BlobUnicodeVersion = 100;

	enum FileType {
		Subset, View, Process, Chore, Cube, Dimension, Blob, Unknown
	}

	String getName() {
		return m_Name;
	}

	String getNameProperty() {
		return m_NameProperty;
	}

	boolean foundName() {
		return m_bFoundName;
	}

	boolean isCurrentVersion() {
		return m_bIsCurrentVersion;
	}

	FileType getType() {
		return m_Type;
	}

	/**
	 * Starts as the path relative to the base directory and may be recased by substitute or
	 * fixControlObjectCase. It stays empty when the file is null or its path can't be resolved.
	 */
	private String m_Name;
	/**
	 * Stays empty, and m_VersionProperty stays null, for the types that aren't scanned as text.
	 */
	private String m_NameProperty = "";
	private String m_BaseDirPath;
	private String m_VersionProperty;
	private FileType m_Type = FileType.Unknown;
	private File m_File;
	private short m_RequiredVersion;

	private boolean m_bIsCurrentVersion;
	private boolean m_bFoundName;

	ObjectNameRetriever(File in, String BaseDirPath) {
		m_BaseDirPath = BaseDirPath;
		m_Name = "";
		m_File = in;
		m_bFoundName = false;
		m_bIsCurrentVersion = false;
		if (m_File == null) {
			return;
		}

		// The table is static and filled once, on the first construction with a non-null file. It
		// is keyed by lowercase name so fixControlObjectCase can map a lowercase stem back to its
		// canonical spelling.
		if (m_gControlObjectMap == null) {
			m_gControlObjectMap = new HashMap<String, String>(m_gControlObjectNames.length);
			for (String name : m_gControlObjectNames) {
				m_gControlObjectMap.put(name.toLowerCase(), name);
			}
		}

		try {
			// Takes the canonical path, turns backslashes into slashes, then cuts off the base
			// path plus one separator; e.g. base /data and file /data/cubes/x.cub give
			// cubes/x.cub. Only the base path's length is used, so the file must lie under it.
			m_Name = convertNotation(in.getCanonicalPath().replaceAll("\\\\", "/").substring(m_BaseDirPath.length() + 1));
		} catch (IOException e) {
			ElsaVo.log_write("Error interpreting path: " + e.getMessage(), true);
			return;
		}

		// the version property tag precedes the name property tag by one
		String FileName = in.getName();
		// Extensions match ignoring case. A name with no dot or an unlisted extension stays
		// Unknown, and getInformation then reads nothing.
		int idx = FileName.lastIndexOf(".");
		String extension;
		if (idx != -1) {
			extension = FileName.substring(idx + 1);
			if (extension.equalsIgnoreCase("sub")) {
				m_Type = FileType.Subset;
				m_VersionProperty = Integer.toString(283);
				m_RequiredVersion = SubsetUnicodeVersion;
				m_NameProperty = Integer.toString(SubsetNameProperty);
			} else if (extension.equalsIgnoreCase("vue")) {
				m_Type = FileType.View;
				m_VersionProperty = Integer.toString(389);
				m_RequiredVersion = ViewUnicodeVersion;
				m_NameProperty = Integer.toString(ViewNameProperty);
			} else if (extension.equalsIgnoreCase("cho")) {
				m_Type = FileType.Chore;
				m_VersionProperty = Integer.toString(534);
				m_RequiredVersion = ChoreUnicodeVersion;
				m_NameProperty = Integer.toString(ChoreNameProperty);
			} else if (extension.equalsIgnoreCase("pro")) {
				m_Type = FileType.Process;
				m_VersionProperty = Integer.toString(601);
				m_RequiredVersion = ProcessUnicodeVersion;
				m_NameProperty = Integer.toString(ProcessNameProperty);
			} else if (extension.equalsIgnoreCase("cub")) {
				m_Type = FileType.Cube;
				m_RequiredVersion = CubeUnicodeVersion;
			} else if (extension.equalsIgnoreCase("dim")) {
				m_Type = FileType.Dimension;
				m_RequiredVersion = DimensionUnicodeVersion;
			} else if (extension.equalsIgnoreCase("blob")) {
				m_Type = FileType.Blob;
				m_RequiredVersion = BlobUnicodeVersion;
			}
		}
	}

	/**
	 * Replaces each U+ followed by exactly four uppercase hex digits with that code point, e.g.
	 * cafU+00E9 becomes café, while lowercase digits are left as text. quoteReplacement keeps a
	 * produced $ or backslash from being read as a group reference.
	 */
	private String convertNotation(String s) {
		Pattern p = Pattern.compile("U\\+[0-9A-F]{4}");
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String result = Character.toString(Integer.parseInt(m.group().substring(2), 16));
			m.appendReplacement(sb, Matcher.quoteReplacement(result));
		}
		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Fills m_Name, m_bFoundName and m_bIsCurrentVersion according to the type chosen in the
	 * constructor. Each branch logs any I/O error and keeps the defaults.
	 */
	void getInformation() {
		switch (m_Type) {
		case Subset:
		case View:
		case Chore:
		case Process:
			BufferedReader br;

			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(m_File), "UTF-8"));
				String line;
				boolean foundVersion = false;
				// Stops at end of file or once both the version line and the name line have been
				// seen, whichever comes first.
				while ((line = br.readLine()) != null && (!foundVersion || !m_bFoundName)) {
					if (line.length() == 0) {
						continue;
					}
					// Removes a leading byte-order mark, and skips a line that holds only the
					// mark.
					if (line.charAt(0) == '\ufeff') {
						if (line.length() == 1) {
							continue;
						}
						line = line.substring(1);
					}
					// Lines are tagged by property code and a comma; e.g. 284,"Sales" gives Sales
					// once the surrounding quotes are dropped. A line with nothing after the comma
					// still counts as found but keeps the path name.
					if (line.startsWith(m_NameProperty)) {
						int idxComma;
						if ((idxComma = line.indexOf(",")) != -1 && idxComma != line.length() - 1) {
							m_Name = substitute(m_Name, line.substring(idxComma + 1).replaceAll("^\"(.*)\"$", "$1"));
						}
						m_bFoundName = true;
						continue;
					} else if (line.startsWith(m_VersionProperty)) {
						int idxComma;
						if ((idxComma = line.indexOf(",")) != -1 && idxComma != line.length() - 1) {
							// E.g. 283,100 against a minimum of 100 marks the file current.
							m_bIsCurrentVersion = Integer.parseInt(line.substring(idxComma + 1)) >= m_RequiredVersion;
						}
						foundVersion = true;
						continue;
					}
				}
				br.close();
			} catch (IOException e) {
				ElsaVo.log_write("File read error: " + e.getMessage(), true);
			}
			break;

		case Blob:
			try {
				int fileSize;
				byte[] buffer;
				String text = null;
				// Reads the whole blob in one call. If read returns fewer bytes than the file
				// length, text stays null and no version is checked; blobs never report a found
				// name.
				fileSize = (int) m_File.length();
				buffer = new byte[fileSize];
				FileInputStream fis = new FileInputStream(m_File);
				if (fileSize != fis.read(buffer)) {
					ElsaVo.log_write("Error reading " + m_File, true);
				} else {
					text = new String(buffer, "UTF-8");
				}
				fis.close();
				if (text != null) {
					// The first FILE_FORMAT = n in the text decides whether the blob is current.
					Pattern p = Pattern.compile("FILE_FORMAT\\s*=\\s*(\\d+)");
					Matcher m = p.matcher(text);
					if (m.find()) {
						m_bIsCurrentVersion = Integer.parseInt(m.group(1)) >= m_RequiredVersion;
					}
				}
			} catch (IOException e) {
				ElsaVo.log_write("File read error: " + e.getMessage(), true);
			}

			break;

		case Cube:
			try {
				TM1BinaryFile binFile = new TM1BinaryFile(m_File, false);
				// The first little-endian word is the format version. Below the minimum, the file
				// is only recased as a control object.
				if (binFile.readWord() < m_RequiredVersion) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}
				m_bIsCurrentVersion = true;
				// A file shorter than eight bytes is treated as having no footer.
				if (binFile.length() < 8) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}

				// The last four bytes hold the footer size word and then the 0xfefe marker word,
				// and the footer itself ends just before them.
				binFile.seek(binFile.length() - 4);
				int footerSize = binFile.readWord();
				if (footerSize == -1) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}

				if (binFile.readWord() != 0xfefe) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}
				binFile.seek(binFile.length() - 4 - footerSize);

				int sizeRead = 0;
				boolean isNameEntry = false;
				// Each entry is a word id followed by a length-prefixed string, so it takes 4
				// bytes plus the string's UTF-8 byte count. The scan stops at the marker, at a
				// short read, or at the first entry with id 101, whose string becomes the name.
				while (sizeRead < footerSize) {
					int idNumber = binFile.readWord();
					if (idNumber == -1) {
						break;
					} else if (idNumber == 0xfefe) {
						break;
					} else if (idNumber == CubeNameProperty) {
						isNameEntry = true;
					}
					String name = binFile.readString();
					if (name == null) {
						isNameEntry = false;
						break;
					}
					sizeRead += 4 + name.getBytes("UTF-8").length;
					if (isNameEntry) {
						m_bFoundName = true;
						m_Name = substitute(m_Name, name);
						break;
					}
				}
				// Every way out of the loop closes the file here.
				binFile.close();
				// Control-object recasing is applied only when no name entry was read.
				if (!isNameEntry) {
					m_Name = fixControlObjectCase(m_Name);
				}

			} catch (FileNotFoundException e) {
				ElsaVo.log_write("Error opening file '" + m_File.getName() + "': " + e.getMessage(), true);
				break;
			} catch (IOException e) {
				ElsaVo.log_write("Error reading file '" + m_File.getName() + "': " + e.getMessage(), true);
				break;
			}

			break;
		case Dimension:
			try {
				TM1BinaryFile binFile = new TM1BinaryFile(m_File, false);
				// The header is a version word, a dword that is skipped, the name length word, and
				// a word that must equal 101.
				if (binFile.readWord() < m_RequiredVersion) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}
				m_bIsCurrentVersion = true;

				if (binFile.readDword() == -1) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}

				int nameLength = binFile.readWord();
				if (nameLength == -1) {
					binFile.close();
					m_Name = fixControlObjectCase(m_Name);
					break;
				}

				if (binFile.readWord() != DimensionNameProperty) {
					m_Name = fixControlObjectCase(m_Name);
					binFile.close();
					break;
				}

				// The name sits at the end of the file as a length-prefixed string, so seeking
				// back nameLength plus the two prefix bytes lands on its length word.
				binFile.seek(binFile.length() - (nameLength + 2));
				String dimName = binFile.readString();

				if (dimName != null) {
					m_bFoundName = true;
					m_Name = substitute(m_Name, dimName);
				}
				binFile.close();

			} catch (FileNotFoundException e) {
				ElsaVo.log_write("Error opening file '" + m_File.getName() + "': " + e.getMessage(), true);
				break;
			} catch (IOException e) {
				ElsaVo.log_write("Error reading file '" + m_File.getName() + "': " + e.getMessage(), true);
				break;
			}

			break;

		case Unknown:
		default:
			break;
		}
	}

	/**
	 * Replaces the file stem, between the last slash and the last dot, with Name only when the two
	 * are equal ignoring case, so it only changes letter case. E.g. cubes/sales.cub with Sales
	 * gives cubes/Sales.cub, while a differing name leaves the path unchanged.
	 */
	String substitute(String filePath, String Name) {
		int slash = filePath.lastIndexOf('/');
		int dot = filePath.lastIndexOf('.');
		if (dot == -1 || slash > dot || !filePath.substring(slash + 1, dot).equalsIgnoreCase(Name)) {
			return filePath;
		}
		return filePath.substring(0, slash + 1) + Name + filePath.substring(dot);
	}

	/**
	 * Recases a stem starting with '}' using the static table. The stem is looked up as it stands
	 * against lowercase keys, so only an all-lowercase stem matches. If the stem contains an
	 * underscore, the key is the part up to and including it, e.g. }elementattributes_region.dim
	 * becomes }ElementAttributes_region.dim; otherwise the whole stem is the key.
	 */
	String fixControlObjectCase(String filePath) {
		// control object?
		int dot = filePath.lastIndexOf('.');
		if (dot == -1) {
			return filePath;
		}
		int slash = filePath.lastIndexOf('/');
		int firstLetter = slash + 1;

		if (filePath.codePointAt(firstLetter) != '}') {
			return filePath;
		}

		int firstUnderscore = filePath.indexOf('_', firstLetter);
		String cpy;
		if (firstUnderscore != -1 && firstUnderscore <= dot) {
			cpy = m_gControlObjectMap.get(filePath.substring(firstLetter, firstUnderscore + 1));
			if (cpy != null) {
				return filePath.substring(0, slash + 1) + cpy + filePath.substring(firstUnderscore + 1);
			}
		} else {
			cpy = m_gControlObjectMap.get(filePath.substring(firstLetter, dot));
			if (cpy != null) {
				return filePath.substring(0, slash + 1) + cpy + filePath.substring(dot);
			}
		}
		return filePath;
	}

	private static HashMap<String, String> m_gControlObjectMap = null;
	/**
	 * Entries ending in an underscore are prefixes, matched against the stem up to its first
	 * underscore. The other entries must match the whole stem.
	 */
	private static String[] m_gControlObjectNames = { "}ApplicationEntries", "}ApplicationSecurity", "}Blobs", "}Capabilities",
			"}CellSecurity_", "}Chores", "}ChoreSecurity", "}ClientAttributes", "}ClientGroups", "}ClientProperties", "}Clients",
			"}ClientSecurity", "}ClientSettings", "}ConnectionAttributes", "}ConnectionProperties", "}Connections",
			"}ConnectionSecurity", "}CubeAttributes", "}CubeDrill_", "}CubeDrillString", "}Cube Functions", "}CubeProperties",
			"}Cubes", "}CubeSecurity", "}DimensionAttributes", "}DimensionFormatAttributes", "}DimensionFormatItems",
			"}DimensionFormats_", "}DimensionFormatStyles_", "}DimensionProperties", "}Dimensions", "}DimensionSecurity",
			"}ElementAttributes_", "}ElementProperties_", "}ElementProperties", "}ElementSecurity_", "}Features",
			"}GroupAttributes", "}GroupProperties", "}Groups", "}GroupSecurity", "}Hierarchies", "}HierarchyProperties",
			"}PerfClients", "}PerfCubes", "}Permissions", "}PickList_", "}PickList", "}Processes", "}ProcessSecurity", "}Sets",
			"}StatsByClient", "}StatsByCube", "}StatsByCubeByClient", "}StatsForServer", "}StatsStatsByClient",
			"}StatsStatsByCube", "}StatsStatsByCubeByClient", "}StatsStatsForServer", "}TimeIntervals" };

}
