package com.ibm.cpd.api.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as a user does, in a JVM of its own (main keeps the catalog href in a static
 * field), against stubs/PlatformStandIn.java, and checks what it printed and what the stand-in
 * recorded.
 */
class CpdApiAutomationAppTest {

	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	private static final String CLASS_PATH = System.getProperty("java.class.path");

	private Process standIn;
	private BufferedReader standInOutput;

	@AfterEach
	void stopStandIn() {
		// This is still null when a test fails before startStandIn assigns it.
		if (standIn != null) {
			standIn.destroyForcibly();
		}
	}

	@Test
	void addsBothUsersToEveryInstanceAndToTheDefaultCatalog() throws Exception {
		// Only c-2 is expected to get members, so "DEFAULT catalog" must be picked despite its
		// case and "Project Assets" must be passed over.
		int port = startStandIn(data("""
				{"id": "dv-1", "addon_type": "dv", "provision_status": "PROVISIONED"},
				{"id": "cognos-1", "addon_type": "cognos-analytics-app", "provision_status": "PROVISIONED"},
				{"id": "db2oltp-1", "addon_type": "db2oltp", "provision_status": "PROVISIONED"},
				{"id": "dmc-1", "addon_type": "dmc", "provision_status": "PROVISIONED"}
				""", "{\"id\": \"c-1\", \"name\": \"Project Assets\"}, {\"id\": \"c-2\", \"name\": \"DEFAULT catalog\"}"));

		runApp(port, "secret");

		assertEquals(added(List.of("dv-1", "cognos-1", "db2oltp-1", "dmc-1"), "c-2"), recorded());
	}

	@Test
	void usesOnlyProvisionedCognosAndSkipsWhatIsMissing() throws Exception {
		// cognos-0 is listed first but is PENDING, so expecting cognos-1 shows that the program
		// asks only for provisioned instances. With no db2oltp instance and no default catalog,
		// those two steps are skipped while the rest still run.
		int port = startStandIn(data("""
				{"id": "cognos-0", "addon_type": "cognos-analytics-app", "provision_status": "PENDING"},
				{"id": "dv-1", "addon_type": "dv", "provision_status": "PROVISIONED"},
				{"id": "cognos-1", "addon_type": "cognos-analytics-app", "provision_status": "PROVISIONED"},
				{"id": "dmc-1", "addon_type": "dmc", "provision_status": "PROVISIONED"}
				""", "{\"id\": \"c-1\", \"name\": \"Project Assets\"}"));

		String output = runApp(port, "secret");

		assertTrue(output.contains("Error occurred during getting db2oltp service instance"), output);
		assertTrue(output.contains("db2oltpId id=null"), output);
		assertEquals(added(List.of("dv-1", "cognos-1", "dmc-1"), null), recorded());
	}

	@Test
	void reportsACatalogMemberThatIsRefused() throws Exception {
		int port = startStandIn(data("", "{\"id\": \"c-1\", \"name\": \"Default Catalog\", \"members\": [\"1001\"]}"));

		String output = runApp(port, "secret");

		assertTrue(output.contains("giving username alice with uid= 1001 default catalog access, Response Code=409"), output);
		assertFalse(output.contains("usernamealice with uid= 1001 has been Given"), output);
		assertEquals(List.of("catalog c-1: member 1002 added as admin"), recorded());
	}

	@Test
	void stopsAfterAWrongPassword() throws Exception {
		int port = startStandIn(data("{\"id\": \"dv-1\", \"addon_type\": \"dv\", \"provision_status\": \"PROVISIONED\"}",
				"{\"id\": \"c-1\", \"name\": \"Default Catalog\"}"));

		String output = runApp(port, "wrong");

		assertTrue(output.contains("401"), output);
		assertFalse(output.contains("id="), output);
		assertEquals(List.of(), recorded());
	}

	private static String data(String instances, String catalogs) {
		// The account matches runApp's "admin" argument when the password is "secret". Bob has no
		// displayName, unlike alice.
		return "{\"accounts\": [{\"username\": \"admin\", \"password\": \"secret\"}],"
				+ "\"users\": [{\"uid\": \"1001\", \"username\": \"alice\", \"displayName\": \"Alice Smith\"}, {\"uid\": \"1002\", \"username\": \"bob\"}],"
				+ "\"service_instances\": [" + instances + "], \"catalogs\": [" + catalogs + "]}";
	}

	/** What the stand-in prints for alice, then bob (sent with his username as display_name). */
	private static List<String> added(List<String> instances, String catalog) {
		List<String> lines = new ArrayList<>();
		// Bob's expected display name is his username, because his user record has none.
		for (String user : List.of("1001 (alice, display name Alice Smith)", "1002 (bob, display name bob)")) {
			for (String instance : instances) {
				lines.add("instance " + instance + ": uid " + user + " added as Admin");
			}
			if (catalog != null) {
				// substring(0, 4) keeps just the uid, e.g. "1001 (alice, …)" gives "1001", which
				// holds only while uids have four digits.
				lines.add("catalog " + catalog + ": member " + user.substring(0, 4) + " added as admin");
			}
		}
		return lines;
	}

	/** Starts the stand-in on a free port and returns the port that its first line names. */
	private int startStandIn(String data) throws Exception {
		Path dataFile = Files.createTempFile("platform", ".json");
		Files.writeString(dataFile, data);
		// Port "0" lets the system choose. The relative stubs/ path means tests must run from the
		// project root, and a startup failure becomes the first line, so parseInt then fails the
		// test.
		standIn = new ProcessBuilder(JAVA, "-cp", CLASS_PATH, "stubs/PlatformStandIn.java", "0", dataFile.toString())
				.redirectErrorStream(true).start();
		standInOutput = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
		String first = standInOutput.readLine();
		return Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
	}

	private String runApp(int port, String password) throws Exception {
		Process app = new ProcessBuilder(JAVA, "-Djavax.net.ssl.trustStore=stubs/localhost.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", CLASS_PATH, CpdApiAutomationApp.class.getName(), "localhost:" + port, "admin", password, "alice", "bob")
				.redirectErrorStream(true).start();
		// Reading to the end before waitFor keeps a full output pipe from blocking the child.
		String output = new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		app.waitFor();
		return output;
	}

	/** The lines that the stand-in printed after its first, once it is stopped. */
	private List<String> recorded() throws Exception {
		standIn.toHandle().destroy(); // Process.destroy would close its output before it is read
		standIn.waitFor();
		return standInOutput.lines().collect(Collectors.toList());
	}
}
