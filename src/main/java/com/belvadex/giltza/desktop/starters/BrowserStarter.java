/*
 * Builds the Swing window that hosts the JavaFX browser view. GiltzaDesktopUtils first calls
 * createFrame, which puts the shared JFXPanel into the shared frame, sets title, icon and size
 * from GiltzaData and returns the panel. It then calls start on the JavaFX thread, which loads
 * Browser.fxml with a BrowserController bound to the same frame and returns the Scene for that
 * panel. Closing the window only raises the finish flag in GiltzaData.
 */
package com.belvadex.giltza.desktop.starters;

import com.belvadex.giltza.desktop.GiltzaData;
import com.belvadex.giltza.desktop.controller.BrowserController;
import com.belvadex.giltza.desktop.exception.GiltzaDesktopException;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javafx.application.Application;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BrowserStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(BrowserStarter.class);

	private JFrame frame = new JFrame();
	/**
	 * Creating a JFXPanel also starts the JavaFX runtime, which the later Platform.runLater call
	 * relies on.
	 */
	private final JFXPanel jfxPanel = new JFXPanel();

	public BrowserStarter() {
		super();
	}

	/**
	 * The Application lifecycle methods are left empty; the scene is built through the no-argument
	 * start() instead.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {

	}

	@Override
	public void stop() throws Exception {

	}

	public Scene start() throws GiltzaDesktopException {
		FXMLLoader fxmlLoader;

		try {

			LOGGER.info("BrowserStarter.start() - Init");

			fxmlLoader = new FXMLLoader(
					BrowserStarter.class.getResource("/com/belvadex/giltza/desktop/views/Browser.fxml"));
			BrowserController browserController = new BrowserController();
			// The controller is set before load so FXMLLoader uses this instance, which already
			// holds the frame.
			fxmlLoader.setController(browserController);
			browserController.setFrame(frame);

			Parent root = fxmlLoader.load();
			return new Scene(root);

		} catch (IOException ioe) {
			
			LOGGER.error("BrowserStarter.start() - IOException");
			LOGGER.error(ioe);
			frame.dispose();
			throw new GiltzaDesktopException(ioe.getMessage());

		} finally {

			LOGGER.info("BrowserStarter.start() - End");

		}

	}

	public JFXPanel createFrame() {

		try {

			LOGGER.info("BrowserStarter.createFrame() - Init");

			Image image = Toolkit.getDefaultToolkit().getImage(GiltzaData.getInstance().getWindowIconImage());
			ImageIcon icon = new ImageIcon(image);

			frame.add(jfxPanel);
			frame.setTitle(GiltzaData.getInstance().getWindowTitle());
			frame.setIconImage(icon.getImage());
			// Index 0 of the configured frame size is the width and index 1 is the height.
			frame.setSize(GiltzaData.getInstance().getWindowFrameSize()[0],
					GiltzaData.getInstance().getWindowFrameSize()[1]);
			frame.setLocationRelativeTo(null);
			frame.setResizable(false);

			// Close action
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {

					LOGGER.debug("Canceled by user");
					GiltzaData.getInstance().setGiltzaProcessFinish(true);

				}

			});

			return jfxPanel;

		} finally {

			LOGGER.info("BrowserStarter.createFrame() - End");

		}

	}

}
