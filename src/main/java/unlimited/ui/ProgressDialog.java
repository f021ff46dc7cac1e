/*
 * Shows transfer progress in a small dialog: a row of bytes, speed and time, a drawn percentage
 * bar, a message line and a cancel button, stacked in a four-row grid. The transfer code sets
 * totals, counts, speed and message through setters, then calls updateProgress, setProgress or
 * setPercent, each of which refreshes the labels and repaints the bar at once. paint draws only
 * the bar, into a new off-screen image that it copies at a fixed offset, and reads nothing but
 * percent. The cancel label comes from the session's properties, and callers attach their handler
 * with addCancelListener.
 */
package unlimited.ui;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import unlimited.ftp.FtpSession2;

public class ProgressDialog extends Dialog {
  /**
   * Negative means unknown: the title reads Transferring and the bar shows unknown.
   */
  int percent=0;
  String message="";
  long bytesDone=0;
  /**
   * Speed kept as the string form of a double, because the label and time logic test its text.
   */
  String speedText="0";
  String title="";
  long totalBytes=0;
  int mode=0;
  int unit=0;
  Label timeLabel;
  Label bytesLabel;
  Label speedLabel;
  Label messageLabel;
  /**
   * Most update methods paint the bar onto this canvas's Graphics; setProgress paints onto the
   * dialog itself.
   */
  Canvas progressBar=new Canvas();
  FtpSession2 session=null;
  Button cancelButton=null;
  public void addCancelListener(ActionListener listener){
    // The button's action command is CANCEL.
    cancelButton.addActionListener(listener);
  };
  public ProgressDialog(FtpSession2 session,Frame parent) {
    this(session,parent,true);
  }

  public ProgressDialog(FtpSession2 session,Frame parent,boolean showRateAndTime){
    super(parent);
    this.session=session;
    setLayout(new GridLayout(4,1));
    setBackground(Color.lightGray);
    setResizable(false);
    setTitle("0%");
    // session must not be null; the text is read under the DIALOG.CANCEL property.
    cancelButton=new Button(session.getProperties().getProperty("DIALOG.CANCEL"));
    cancelButton.setActionCommand("CANCEL");

    bytesLabel=new Label(""+bytesDone,Label.CENTER);
    speedLabel=new Label(speedText+".0 KB/s",Label.CENTER);
    messageLabel=new Label("",Label.CENTER);
    timeLabel=new Label("",Label.CENTER);
    Panel messageArea=new Panel(new GridLayout(2,1));
    messageArea.add(messageLabel);
    Panel cancelArea=new Panel(new FlowLayout(FlowLayout.CENTER));
    cancelArea.add(cancelButton);
    messageArea.add(cancelArea);

    Panel statusArea=null;
    if(showRateAndTime){
      statusArea=new Panel(new GridLayout(1,3));
      statusArea.add(bytesLabel);
      statusArea.add(speedLabel);
      statusArea.add(timeLabel);
    }
    else{
      statusArea=new Panel(new GridLayout(1,1));
      statusArea.add(bytesLabel);
    }
    progressBar.setSize(215,25);
    Panel progressArea=new Panel(new FlowLayout(FlowLayout.CENTER,10,0));
    progressArea.add(progressBar);

    add(statusArea);
    add(progressArea);
    // Added directly, so the message label and cancel area each take one of the four grid rows.
    add(messageLabel);
    add(cancelArea);
    // pack fixes the height from the content; the width is then set to 350.
    pack();
    setSize(350,getSize().height);
    if(parent.getLocation().x!=0) {
      //center the dialog on the parent if its x position is set, else center the dialog on screen
      setLocation( parent.getLocation().x+ ((parent.getSize().width/2)-150), parent.getLocation().y+ (parent.getSize().height/2 - getSize().height/2));
    }
    else {
      setLocation(parent.getToolkit().getScreenSize().width/2-150,parent.getToolkit().getScreenSize().height/2-getSize().height/2);
    }
    setResizable(false);
  }

  /**
   * Full refresh for a known total: clamps percent to at most 100, shows done and total sizes,
   * speed, remaining time, widens the dialog for long messages and repaints the bar.
   */
  public void updateProgress(int prcnt,long bytesDone,double speed) {
    percent=prcnt;
    if(percent>100) percent=100;
    messageLabel.setText(message);
    if (percent<0) {
      setTitle("Transferring");
    }
    else {
      setTitle(percent+"%");
    }
    bytesLabel.setText(formatSize(bytesDone)+" of "+formatSize(totalBytes));
    speedText=""+speed;
    // Example: 12.345 shows as 12.3 KB/s, cut after one decimal rather than rounded; Infinity and
    // NaN contain no point and show unknown.
    if (speedText.indexOf(".")>-1)
      speedLabel.setText(speedText.substring(0,speedText.indexOf(".")+2) + " KB/s");
    else if (speed==0.0 || speedText.equals("Infinity") || speedText.equals("NaN"))
      speedLabel.setText("unknown");
    else speedLabel.setText(speedText + " KB/s");

    // Remaining kilobytes over speed in KB/s, truncated to seconds; e.g. 3072 KB left at 12.0 KB/s
    // gives 256 s, shown as 4 min 16 sec.
    int timeRemaining=(int) (((totalBytes-bytesDone) / 1024.0D) / speed);
    int minutes = timeRemaining / 60;
    int seconds=timeRemaining%60;
    int hours = minutes / 60;
    minutes = minutes % 60;
    // A time is shown only with a positive total and a speed text other than 0.0, Infinity or NaN.
    if (speedText.equals("Infinity") || speedText.equals("0.0") || (totalBytes <=0 ) || speedText.equals("NaN"))
      timeLabel.setText("unknown");

    else {
      if (hours>0) {
        timeLabel.setText(hours + " hour " + minutes +" min");
      }

      else if (hours==0 && minutes==0 && seconds<1)
        timeLabel.setText(" < 1 sec");
      else timeLabel.setText(minutes + " min " + seconds + " sec");
    }
    // Example: a 500-pixel message widens the dialog to 520; once messages fit in 350 pixels it
    // goes back to 350. The size checks skip relayout when nothing changes.
    int width=messageLabel.getFontMetrics(messageLabel.getFont()).stringWidth(message);
    if(width>350 && getSize().width!=width+20) { //Set dialog width if it doesn't have enough space to display a line of text
      setSize(width+20,getSize().height);
      validate();
    }
    else if (width<=350 && getSize().width!=350) {
      setSize(350,getSize().height);
      validate();
    }
    // Draws the bar straight away instead of waiting for a repaint.
    Graphics barGraphics=progressBar.getGraphics();
    paint(barGraphics);
    if (barGraphics!=null) barGraphics.dispose();
  }

  /**
   * Lighter update: shows the raw bytesDone count, does not clamp percent or treat odd speeds as
   * unknown, and paints onto the dialog's own Graphics.
   */
  public void setProgress(int prcnt, double speed) { //Percent update
    percent=prcnt;
    messageLabel.setText(message);
    if (percent<0) {
      setTitle("Transferring");
    }
    else {
      setTitle(percent+"%");
    }
    bytesLabel.setText(""+bytesDone);

    speedText=""+speed;
    if (speedText.indexOf(".")>-1)
      speedLabel.setText(speedText.substring(0,speedText.indexOf(".")+2) + " KB/s");
    else speedLabel.setText(speedText + " KB/s");

    Graphics dialogGraphics=getGraphics();
    paint(dialogGraphics);
    if (dialogGraphics!=null) dialogGraphics.dispose();
  }

  /**
   * Changes only the percentage, reusing bytesDone and the speed text stored by setBytesDone and
   * setSpeed.
   */
  public void setPercent(int prcnt) { //Percent update
    percent=prcnt;
    messageLabel.setText(message);
    if (percent<0) {
      setTitle("Transferring");
    }
    else {
      setTitle(percent+"%");
    }
    bytesLabel.setText(""+bytesDone);
    if (speedText.indexOf(".")>-1)
      speedLabel.setText(speedText.substring(0,speedText.indexOf(".")+2) + " KB/s");
    else speedLabel.setText(speedText + " KB/s");

    Graphics barGraphics=progressBar.getGraphics();
    paint(barGraphics);
    if (barGraphics!=null) barGraphics.dispose();
  }

  public void setBytesDone(long bytes) {
    bytesDone=bytes;
  }
  public void setSpeed(double speed) {
    speedText=""+speed;
  }
  public void setTotalBytes(long bytes) {
    totalBytes=bytes;
  }
  public boolean isComplete() {
    // True only at exactly 100; setProgress and setPercent store values above 100 unclamped.
    if (percent==100)
      return true;
    else
      return false;
  }
  /**
   * Zeroes percent, bytes and speed and clears the message; the bytes, speed and time labels keep
   * their text until the next update.
   */
  public void reset() {
    percent=0;
    if (percent<0) {
      setTitle("Transferring");
    }
    else {
      setTitle(percent+"%");
    }
    setBytesDone(0);
    setSpeed(0.0);
    messageLabel.setText("");
    Graphics barGraphics=progressBar.getGraphics();
    paint(barGraphics);
    if (barGraphics!=null) barGraphics.dispose();
  }
  public void setMessage(String message) {
    this.message=message;
    messageLabel.setText(message);
  }
  public void paint(Graphics g) {
    // Returns early when no image can be made, which happens while the dialog is not displayable.
    Image theImage = this.createImage(203,16);
    // A cancel may dispose the dialog while the transfer thread is still updating it.
    if (theImage == null) return;
    Graphics ig = theImage.getGraphics();
    ig.setColor(Color.white);
    ig.fill3DRect(0, 0, 204, 16, false);
    ig.setColor(Color.black);
    ig.setFont(new Font(ig.getFont().getName(),Font.PLAIN,14));
    // The percentage text sits near the middle of the 203-pixel bar.
    if (percent < 0)
      ig.drawString("unknown", 96, 12);
    else
      ig.drawString(percent+"%", 96, 12);

    // The blue fill is XORed over the text so it stays readable where covered; e.g. 40% fills 80
    // pixels from x 2, and a negative percent gives a negative width that draws nothing.
    ig.setXORMode(Color.white);
    ig.setColor(Color.blue);
    ig.fillRect(2,1,percent*2,14);
    g.drawImage(theImage, 5, 5, this);
    ig.dispose();
  }

  /**
   * Gets the mode attribute of the ProgressDialog object
   *
   * @return the mode
   */
  public int getMode() {
    return this.mode;
  }
  /**
   * Sets the mode attribute of the ProgressDialog object
   *
   * @param newMode the new mode
   */
  public void setMode(int newMode) {
    this.mode = newMode;
  }
  /**
   * Gets the unit attribute of the ProgressDialog object
   *
   * @return the unit
   */
  public int getUnit() {
    return this.unit;
  }
  /**
   * Sets the unit attribute of the ProgressDialog object
   *
   * @param newUnit the new unit
   */
  public void setUnit(int newUnit) {
    this.unit = newUnit;
  }
  /**
   * Rounds down to whole kilobytes, then shows KB below 1024 KB and megabytes with one decimal
   * place above; e.g. 1,500,000 bytes is 1464 KB and gives 1.4MB.
   */
  public String formatSize(long bytes) {
    String formattedSize = "";
    long kilobytes = 0;
    double megabytes = 0;
    kilobytes = bytes / 1024;
    // Sizes under 1024 bytes, including 0, are shown as 1KB.
    if (kilobytes == 0) {
      kilobytes = 1;
    }
    megabytes = kilobytes / 1024.0;
    if (megabytes < 1) {
      formattedSize = (new DecimalFormat()).format(kilobytes) + "KB";
    }
    else {
      formattedSize = (new DecimalFormat("#.#")).format(megabytes) + "MB";
    }
    return formattedSize;
  }

}
