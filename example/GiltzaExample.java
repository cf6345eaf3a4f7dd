/*
 * Example caller: does a desktop program's part for GiltzaClient, and no more. It reads
 * example/giltza.properties and runs one job: auth, cert, or sign FILE...
 *
 * Run from the project's root: java -cp "target/classes:$(cat target/classpath.txt)" example/GiltzaExample.java auth
 */
import com.belvadex.giltza.desktop.GiltzaClient;
import com.belvadex.giltza.desktop.GiltzaConfig;
import com.belvadex.giltza.desktop.GiltzaProxy;
import com.belvadex.giltza.desktop.model.FileInput;
import com.belvadex.giltza.desktop.model.GiltzaAuthData;
import com.belvadex.giltza.desktop.model.GiltzaPublicCertData;
import com.belvadex.giltza.desktop.model.GiltzaSignData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GiltzaExample {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// The path is relative to the working directory, so the program must run from the
		// project's root as the header says; a missing file throws FileNotFoundException and ends
		// the run.
		try (InputStream in = new FileInputStream("example/giltza.properties")) {
			settings.load(in);
		}
		GiltzaConfig config = new GiltzaConfig();
		config.setTrustedxBaseUrl(settings.getProperty("baseUrl"));
		config.setClientId(settings.getProperty("clientId"));
		config.setScopeAuth(settings.getProperty("scopeAuth"));
		config.setScopeSign(settings.getProperty("scopeSign"));
		config.setAcrValues(settings.getProperty("acrValues"));
		// The library reads a relative keyStorePath from the classpath, so a file's path is made absolute.
		config.setKeyStorePath(new File(settings.getProperty("keyStorePath")).getAbsolutePath());
		config.setWindowTitle(settings.getProperty("windowTitle"));
		config.setWindowIconImage(settings.getProperty("windowIconImage"));
		// Integer.parseInt throws NumberFormatException when windowWidth or windowHeight is
		// absent, so both keys are required; the other getProperty calls hand null on to the
		// config instead.
		config.setWindowFrameSize(Integer.parseInt(settings.getProperty("windowWidth")),
				Integer.parseInt(settings.getProperty("windowHeight")));

		// An absent or empty proxyIp means a direct connection, and then proxyPort and proxyScheme
		// are not read at all.
		String proxyIp = settings.getProperty("proxyIp", "");
		GiltzaClient client = proxyIp.isEmpty() ? new GiltzaClient(config)
				: new GiltzaClient(config, new GiltzaProxy(proxyIp, settings.getProperty("proxyPort"),
						settings.getProperty("proxyScheme")));

		String command = args.length > 0 ? args[0] : "";
		boolean done;
		if (command.equals("auth")) {
			GiltzaAuthData authData = client.giltzaAuthData();
			// A null result means the user cancelled or closed the window or the flow failed, and
			// leads to exit code 1 below.
			done = authData != null;
			if (done) {
				System.out.println("Access token: " + authData.getAccesstoken().getTokenGiltza());
				System.out.println("User info: " + authData.getUserInfo());
			}
		} else if (command.equals("cert")) {
			GiltzaPublicCertData certData = client.giltzaPublicCertData();
			done = certData != null;
			if (done) {
				System.out.println("Description: " + certData.getDescription());
				System.out.println("Certificate: " + certData.getCertificate());
			}
		} else if (command.equals("sign") && args.length > 1) {
			List<Path> paths = new ArrayList<>();
			List<FileInput> fileInputs = new ArrayList<>();
			for (int i = 1; i < args.length; i++) {
				Path path = Paths.get(args[i]);
				// probeContentType gives null when it cannot tell the type, so such files are sent
				// as application/octet-stream; every file carries the same signers JSON from the
				// settings.
				String mimeType = Files.probeContentType(path);
				paths.add(path);
				fileInputs.add(new FileInput(path.getFileName().toString(),
						mimeType == null ? "application/octet-stream" : mimeType, Files.readAllBytes(path),
						settings.getProperty("signers")));
			}
			GiltzaSignData signData = client.giltzaSignData(fileInputs, settings.getProperty("appearance"));
			done = signData != null;
			// Signed documents are matched to paths by index, relying on getDocSignedList keeping
			// the order of fileInputs; for example report.pdf becomes report.pdf.signed, and
			// Files.write replaces an older file of that name.
			for (int i = 0; done && i < paths.size(); i++) {
				Path signed = Paths.get(paths.get(i) + ".signed");
				Files.write(signed, signData.getDocSignedList().get(i));
				System.out.println("Signed: " + signed + " (" + Files.size(signed) + " bytes)");
			}
		} else {
			System.err.println("Usage: GiltzaExample auth | cert | sign FILE...");
			System.exit(2);
			// System.exit never returns, but the compiler cannot know that, so this return keeps
			// done definitely assigned for the check below.
			return;
		}
		if (!done) {
			System.err.println("No result: the user cancelled or closed the window, or the flow failed.");
		}
		// The library keeps the JavaFX runtime alive, so the program ends here.
		System.exit(done ? 0 : 1);
	}
}
