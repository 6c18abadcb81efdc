package br.com.sellefen.lyria.dvd;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Helper UI to call all the UIs possibly with the parameters, parsed from a
 * "lyria://" argument.
 */
public class GUIMain {

	// /////////////////////////////////////////////
	// ///ATTRIBUTES
	private static Logger logger = Logger.getLogger(GUIMain.class);

	// /////////////////////////////////////////////
	// ///METHODS

	public static void main(String[] args) throws IOException,
			URISyntaxException {

	
	if (args.length == 1)
	{
	     logger.info(String.format("original: %s", Arrays.toString(args)));
	     String key = "lyria://";
	     int posKey = args[0].indexOf(key);
	     // The search starts one character past the prefix, so the name must be at least one
	     // character long.
	     int posEnd = args[0].indexOf("/", posKey + key.length() + 1);
	     if (posEnd < 0)
	     {
	          posEnd = args[0].length();
	     }
	     String cls = args[0].substring(posKey + key.length(), posEnd);
	     String[] parm = posEnd < args[0].length() ? args[0].substring(posEnd + 1).split("#") : new String[0];
	     logger.info(String.format("arguments: %s", Arrays.toString(parm)));
	     if (cls.equals("rt"))
	    	{
	            GUIRTViewerFrame.main(parm);
	            logger.info("Opening: GUIRTViewerFrame");
	         } 
	    else if (cls.equals("viewer"))
	    	{
	    		GUIViewer.main(parm);
	    		logger.info("Opening: GUIViewer");
	        } 
	    else
	    	{
	    		// An unknown name opens the browser only where Desktop supports BROWSE; otherwise
	    		// nothing happens.
	    		if (Desktop.isDesktopSupported()
		    			&& Desktop.getDesktop().isSupported(
		    			Desktop.Action.BROWSE)) 
		    		{
		            Desktop.getDesktop().browse( new URI("http://portal.example/workflowNew"));	

			        }
			    }
	  }
	else
				{
				    if (Desktop.isDesktopSupported()
				    	    && Desktop.getDesktop().isSupported(
				    	    	Desktop.Action.BROWSE)) {
				        Desktop.getDesktop().browse( new URI("http://home.example/"));	

				    }
	  }

	}

}
