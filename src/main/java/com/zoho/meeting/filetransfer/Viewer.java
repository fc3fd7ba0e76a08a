package com.zoho.meeting.filetransfer;

/**
 * A viewer connected to a session. Implementations report their identity and connection state, and
 * receive lifecycle events from the session.
 */
public interface Viewer
{
   /**
    * To get the viewer ID 
    * 
    * @return The unique ID which identifies the viewer
    */
   public int getID( );

   /**
    * To get the type of viewer
    * 
    * @return Type of viewer
    */
   public String getType( );

   /**
    * To get IP address of the viewer
    * 
    * @return IP address of the viewer
    */
   public String getIpAddress( );

   /**
    * To get email (session user) of the viewer
    * 
    * @return Returns email id of session user.
    */
   public String getEmail( );

   /**
    * To get time of viewer joined in session
    * 
    * @return time of viewer joined in session
    */
   public String getStartTime( );

   /**
    * To check whether viewer is flash viewer or not
    *
    * @return Whether viewer is flash viewer or not
    */
   public boolean flashViewer( );


   /**
    * To check whether viewer is inactive or idle.
    * <ul>
    * <li><b>true</b>  - Inactive Viewer.</li>
    * <li><b>false</b> - Active Viewer.  </li>
    * </ul>
    *
    * @return Whether viewer is inactive or not.
    */
   public boolean isViewerInactive( );

   /**
    * To set the details of the viewer like viewer-id, IP number, email and viewer-type.
    * 
    * @param viewerID Unique ID which identifies the viewer in the session
    * @param ipAddress IP address of viewer
    * @param email Email of the viewer
    * @param type Type of viewer
    */
   public void viewerConnected( long viewerID, String type, String ipAddress, String email );

   /**
    * To clean up the data associated with the viewer in disconnect/cancellation of that viewer and session ends
    * 
    * @param viewerID viewer id which uniquely identifies the viewer in the session
    * @param email Email of the viewer
    * @param type Type of viewer
    * @param ipAddress IP address of viewer
    */
   public void viewerDisconnected( long viewerID, String type, String ipAddress, String email );

   /**
    * To set that viewer can now start viewing the session and should receive data.
    */
   public void sessionStarted(  );

   /**
    * To set that viewer should stop viewing the session.
    */
   public void sessionEnded(  );

   /**
    * To send data on viewer.
    * 
    * @param message It will send this message to on this viewer
    */
   public void sendMessage( String message );

   /**
    * To check the viewer is alive or not.
    * 
    * @return 'True' if viewer alive otherwise 'False'
    */
   public boolean isAlive( );
   
   /**
    * To stop the viewer, which will disconnect the viewer. 
    */
   public void stop();

}
