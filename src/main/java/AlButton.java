/*
 * An applet that shows one colored label for an alarm status read from the server it was loaded
 * from. start() builds the label once and launches a polling thread that calls updateData() every
 * TIMEOUT milliseconds. updateData() posts the UID parameter to a CGI script, maps the reply to
 * alarm_state, and calls setAlarm(), which repaints only when that state changed. While the alarm
 * is on, a separate thread blinks the label's text color. stop() and destroy() only clear running,
 * which ends the poll loop.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;

public class AlButton extends Applet {
    private JLabel mylab;
    public String strPort = "";
    public String myPathPrefix = "";
    public volatile boolean running = true;
    private volatile Thread poller;
    /**
     * Starts at 3, a value alarm_state never takes, so the first reply always causes a repaint.
     */
    private int last_alarm = 3;
    private volatile int alarm_state = 2;
    
    public void start() {
        running = true;
        int port = getCodeBase().getPort();
        
        // Only an explicit port is appended: getPort() returns -1 when the code base URL has none,
        // and port 8080 gives ":8080".
        if(port > 0)strPort = ":" + port;
        if(getParameter("pathPrefix") != null) myPathPrefix = getParameter("pathPrefix");
        if(mylab == null) {
            setLayout(new GridLayout(1, 1));
            mylab = new JLabel("01234567890123456", JLabel.CENTER);
            // Specify the colors we want to use.
            mylab.setForeground(new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
            mylab.setBackground(new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
            mylab.setOpaque(true);
            setFont(new Font("arial", Font.BOLD, 12));

            add(mylab);
            this.setBackground(new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
        }
        // A new thread per start() call; storing it in poller makes any earlier poll thread fail
        // its loop check and exit.
        poller = new Thread() { /* Start of Thread */

            public void run() {
                int timeout = 1000;
                // Poll only when the last sleep was not cut short by an early exception
                boolean doPoll = true;
                long timeLastData = System.currentTimeMillis();
                if(getParameter("TIMEOUT") != null) {
                    int tim = Integer.parseInt(getParameter("TIMEOUT"));

                    // Only values strictly between 1000 and 180000 ms are accepted; anything else
                    // keeps the 1000 ms default.
                    if(tim > 1000 && tim < (3 * 60 * 1000)) {
                        timeout = tim;
                    }
                }
                // A poll thread that a later start() replaced ends here.
                while(running && poller == this) {
                    try {
                        if(doPoll) updateData();
                        sleep(timeout);
                        timeLastData = System.currentTimeMillis();
                    } catch (Exception e) {
                        if(System.currentTimeMillis() < (timeLastData + timeout)) {
                            doPoll = false;
                        } else {
                            doPoll = true;
                        }
                    }
                } // while(running)
            } /* End of Thread run */
        };
        poller.start(); /* End of Thread */

    } /* End of start */

    public void stop() {
        // Only clears the flag; the poll thread exits after its current sleep ends.
        running = false;
    }

    public void destroy() {
        running = false;
    }

    public void updateData() {
        try {
            URL myURL = new URL("http://" + this.getCodeBase().getHost() + strPort + myPathPrefix + "/cgi-bin/devalarm.cgi");
            URLConnection myConn = myURL.openConnection();
            // Makes the request carry a body; the writer must be closed before reading the reply
            // so the request is sent.
            myConn.setDoOutput(true);
            PrintWriter out = new PrintWriter(myConn.getOutputStream());
            out.println("UID=" + getParameter("UID"));
            out.close();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(myConn.getInputStream()))) {
                String inputLine = in.readLine();
                if(inputLine != null) {
                    // Only this exact line means no alarm; any other line, even an empty one, sets
                    // the alarm, while no line at all leaves the state unchanged.
                    if(inputLine.equals("00000000000")) {
                        alarm_state = 0;
                    } else {
                        alarm_state = 1;
                    }
                    setAlarm();
                }
            }
        } catch (Exception e) {
        }
    }

    public void setAlarm() {
        // Repaints only on a change, so each switch to alarm starts one blink thread.
        if(alarm_state != last_alarm) {
            last_alarm = alarm_state;
            if(alarm_state == 0) {
                this.setBackground(new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
                mylab.setBackground(new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
                mylab.setText(getParameter("LABEL_OFF"));
                mylab.setForeground(new Color(Integer.valueOf(getParameter("COL_LABEL_OFF").substring(1), 16).intValue()));
            
            } else {
                // Blink the label while the alarm is active

                new Thread() { /* Start of Thread */

                    public void run() {
                        try {
                            boolean toggle = false;
                            mylab.setText(getParameter("LABEL_ON"));
                            mylab.setForeground(new Color(Integer.valueOf(getParameter("COL_LABEL_ON").substring(1), 16).intValue()));
                            // Reads the volatile alarm_state, so a later reply of 0 ends the
                            // blinking.
                            while(alarm_state == 1) {
                                sleep(1000);
                                // Rechecking after the sleep keeps a switch to 0 during the sleep
                                // from overwriting the off color that setAlarm() just set.
                                // Otherwise the text alternates each second between the COL_NOALM
                                // background color and COL_LABEL_ON.
                                if(alarm_state == 1) {
                                    if(toggle) mylab.setForeground(new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
                                    else
                                            mylab.setForeground(new Color(Integer.valueOf(getParameter("COL_LABEL_ON").substring(1), 16).intValue()));
                                    toggle = !toggle;
                                }
                            }
                        } catch (Exception e) {
                        }
                    } /* End of Thread run */
                }.start(); /* End of Thread */

            }
        }
    }
}
