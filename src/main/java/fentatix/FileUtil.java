/*
 * Performs file operations for a local user. When asUser holds, access is decided from the POSIX
 * owner, group and others bits of each path and of every directory above it. Group membership
 * comes from /etc/group, and the primary gid comes from the fourth field of /etc/passwd. New files
 * and directories are then given to the user and that primary group. Otherwise each call uses the
 * process's own access. Create, delete and rename first pass mayChange, which needs write access
 * to the containing directory.
 */
package fentatix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Set;

/**
 * File operations done for a local user. With no user, or when the server
 * does not run privileged, they act as the server process does; otherwise
 * what they create belongs to the user and the permission checks answer
 * for the user.
 */
public class FileUtil {

	/**
	 * Every public method branches on this: per-user checks when true, the process's own access
	 * when false.
	 */
	private static boolean asUser(String user) {
		return user != null && PConfig.privilegedJavaVM();
	}

	// a field of the user's line in /etc/passwd, null if there is none
	private static String passwdField(String user, int field) {
		// Fields count from zero after splitting on ':', so 3 is the primary gid and 5 the home
		// directory; a short line gives null instead of an index error.
		String[] entry = findEntry("/etc/passwd", user);
		return entry == null || entry.length <= field ? null : entry[field];
	}

	private static String[] findEntry(String file, String name) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so "staff:x:50:" still splits into
				// four entries and passes inGroup's length check.
				String[] entry = line.split(":", -1);
				if (entry[0].equals(name))
					return entry;
			}
		}
		catch (IOException e) {
		}
		finally {
			try {
				if (br != null)
					br.close();
			}
			catch (IOException e) { }
		}
		// A read error and an absent name both end here, so an unreadable file counts as no entry.
		return null;
	}

	// whether the user belongs to the group, as primary or supplementary member
	private static boolean inGroup(String user, String group) {
		String[] entry = findEntry("/etc/group", group);
		if (entry == null || entry.length < 4)
			return false;
		// Primary membership is the group's gid (field 2) equal to the user's passwd gid; a user
		// without a passwd line gets null, which never matches.
		if (entry[2].equals(passwdField(user, 3)))
			return true;
		String[] members = entry[3].split(",");
		for (int i = 0; i < members.length; i++)
			if (members[i].equals(user))
				return true;
		return false;
	}

	// the user may also search every directory above f
	private static boolean permitted(File f, String user, PosixFilePermission owner,
			PosixFilePermission group, PosixFilePermission others) {
		// The recursion runs up to the root first, so every ancestor must grant search (execute)
		// in whichever class applies to the user.
		File p = f.getAbsoluteFile().getParentFile();
		if (p != null && !permitted(p, user, PosixFilePermission.OWNER_EXECUTE,
				PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE))
			return false;
		try {
			PosixFileAttributes attrs = Files.readAttributes(f.toPath(), PosixFileAttributes.class);
			if (user.equals("root"))
				return true;
			Set<PosixFilePermission> perms = attrs.permissions();
			// Only one class is consulted, in owner, group, others order: an owner lacking the
			// owner bit is refused even when others have it.
			if (attrs.owner().getName().equals(user))
				return perms.contains(owner);
			if (inGroup(user, attrs.group().getName()))
				return perms.contains(group);
			return perms.contains(others);
		}
		catch (IOException e) {
			// A missing path or unreadable attributes count as no permission.
			return false;
		}
	}

	private static File parent(File f) {
		File p = f.getAbsoluteFile().getParentFile();
		return p == null ? new File(File.separator) : p;
	}

	// the user may add or remove entries of the directory holding f
	private static boolean mayChange(File f, String user) {
		// Without a user context the check is skipped and the file operation itself reports any
		// failure.
		return !asUser(user) || canWrite(parent(f), user);
	}

	// hand a newly made file or directory to the user
	private static void own(File f, String user) throws IOException {
		if (!asUser(user))
			return;
		UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
		PosixFileAttributeView view = Files.getFileAttributeView(f.toPath(), PosixFileAttributeView.class);
		// The owner is set before the group; if no passwd gid is found, the group stays as the
		// process created it.
		view.setOwner(lookup.lookupPrincipalByName(user));
		String gid = passwdField(user, 3);
		if (gid != null)
			view.setGroup(lookup.lookupPrincipalByGroupName(gid));
	}

	public static String absolutePath(String path, String user) {
		if (path == null)
			return null;
		if (new File(path).isAbsolute())
			return path;
		// The home directory from passwd is used, or PConfig.baseDir() when there is no user or no
		// entry.
		String base = user == null ? null : passwdField(user, 5);
		if (base == null)
			base = PConfig.baseDir();
		// Example with home /home/u: "~" gives "/home/u" and "~/data/f" gives "/home/u/data/f".
		// "~other/x" keeps its tilde and resolves under the base.
		if (path.equals("~"))
			path = "";
		else if (path.startsWith("~" + File.separator))
			path = path.substring(2);
		return new File(base, path).getPath();
	}

	public static boolean canRead(File f, String user) {
		if (!asUser(user))
			return Files.isReadable(f.toPath());
		return permitted(f, user, PosixFilePermission.OWNER_READ,
				PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ);
	}

	public static boolean canWrite(File f, String user) {
		if (!asUser(user))
			return Files.isWritable(f.toPath());
		return permitted(f, user, PosixFilePermission.OWNER_WRITE,
				PosixFilePermission.GROUP_WRITE, PosixFilePermission.OTHERS_WRITE);
	}

	public static boolean createNewFile(File f, String user) throws IOException {
		// NOFOLLOW_LINKS makes a dangling symlink count as existing. A failure after this check
		// still throws.
		if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS) || !mayChange(f, user))
			return false;
		Files.createFile(f.toPath());
		// This runs after creation, so if the owner lookup throws, the file remains and belongs to
		// the process.
		own(f, user);
		return true;
	}

	// a new empty file, or null if it cannot be made
	public static File create(File f, String user) throws IOException {
		return createNewFile(f, user) ? f : null;
	}

	public static boolean mkdir(File f, String user) {
		if (!mayChange(f, user))
			return false;
		try {
			Files.createDirectory(f.toPath());
			own(f, user);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	// the directory and the missing ones above it
	public static boolean createAllDirs(File f, String user) throws IOException {
		if (Files.exists(f.toPath()))
			return Files.isDirectory(f.toPath());
		File p = f.getAbsoluteFile().getParentFile();
		// Missing parents are made top-down through mkdir, so each new level gets the same check
		// and ownership.
		if (p != null && !createAllDirs(p, user))
			return false;
		return mkdir(f, user);
	}

	public static File mkdirs(File f, String user) throws IOException {
		return createAllDirs(f, user) ? f : null;
	}

	public static boolean delete(File f, String user) throws IOException {
		if (!mayChange(f, user))
			return false;
		Files.delete(f.toPath());
		return true;
	}

	// the directory with all it holds
	public static boolean deleteDir(File f, String user) throws IOException {
		File[] entries = f.listFiles();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				File e = entries[i];
				// A symlink to a directory is deleted as a link, not descended into.
				boolean done = Files.isDirectory(e.toPath(), LinkOption.NOFOLLOW_LINKS)
						? deleteDir(e, user) : delete(e, user);
				// Stops at the first failure; entries already deleted stay gone.
				if (!done)
					return false;
			}
		}
		return delete(f, user);
	}

	public static boolean rename(File from, File to, String user) {
		if (!mayChange(from, user) || !mayChange(to, user))
			return false;
		try {
			// Without options, the move fails when the target exists, and that gives false.
			Files.move(from.toPath(), to.toPath());
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	public static boolean setLastModifiedTime(File f, long time, String user) {
		// In user mode the file itself must be writable, not its directory.
		if (asUser(user) && !canWrite(f, user))
			return false;
		try {
			Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(time));
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
}
