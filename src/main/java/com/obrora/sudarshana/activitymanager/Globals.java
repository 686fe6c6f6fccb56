/*
 * Holds app-wide session data for the life of the process: user, device and commodity values,
 * display flags, a badge count, and lookup lists that other screens fill and read. Because it
 * extends Application, screens reach it by casting getApplicationContext(), as DAR does. That cast
 * works only when this class is the app's Application class. The lists are handed out as live raw
 * ArrayLists, so a change made through one getter's result is seen by every other reader.
 * Constants fix the module name, server page names and version label.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.Application;

import java.util.ArrayList;

public class Globals extends Application{
    
    /**
     * %20 is a URL-encoded space, so this value can go into a query string as is.
     */
    public static final String Module = "Activity%20Manager";
    public static final String PHPHomePage = "Home6.2.php";
    public static final String PHPPage = "AM6.2.php";
    public static final String Version = "Version 6.2";

    private String blockCharacters;
    private String UserID;
    private String User;
    private String DeviceID;
    private String Commodity;
    private String gR;
    private String gPO;
    private String gOS;
    private String gDesp;
    private String gCommodity;
    private int badgeCount;
    private ArrayList<String> arrEvent = new ArrayList<>();
    private ArrayList<String> arrMode = new ArrayList<>();
    private ArrayList<String> arrPurpose = new ArrayList<>();
    private ArrayList<String> arrPurposeCode = new ArrayList<>();
    private ArrayList<String> arrePurpose = new ArrayList<>();
    private ArrayList<String> arrePurposeCode = new ArrayList<>();
    private ArrayList<String> arrtPurpose = new ArrayList<>();
    private ArrayList<String> arrtPurposeCode = new ArrayList<>();
    private ArrayList<String> arrSampleType = new ArrayList<>();
    private ArrayList<String> arrStyle = new ArrayList<>();
    private ArrayList<String> arrPID = new ArrayList<>();
    private ArrayList<String> arrParty = new ArrayList<>();
    private ArrayList<String> arrCity = new ArrayList<>();
    private ArrayList<String> arrChannel = new ArrayList<>();
    private ArrayList<String> arrChannelCode = new ArrayList<>();
    private ArrayList<String> arrStatus = new ArrayList<>();
    private int MaxStyleEntry;

    /**
     * Returns 0 until setMaxStyleEntries is called.
     */
    public int getMaxStyleEntries() {
        return MaxStyleEntry;
    }

    public void setMaxStyleEntries(int MaxStyleEntry) {
        this.MaxStyleEntry = MaxStyleEntry;
    }

    public String getBlockCharacters() {
        return blockCharacters;
    }
    public void setBlockCharacters(String blockCharacters) {
        // The stored value always starts with the double quote, single quote, '<' and '>'
        // characters, followed by the argument; a null argument is appended as the text "null".
        this.blockCharacters = "\"'<>" + blockCharacters;
    }

    public String getRights() {
        return gR;
    }
    public void setRights(String R) {
        this.gR = R;
    }

    public String getDispPendingOrders() {
        return gPO;
    }
    public void setDispPendingOrders(String PO) {
        this.gPO = PO;
    }

    public String getDispOutStanding() {
        return gOS;
    }
    public void setDispOutStanding(String OS) {
        this.gOS = OS;
    }

    public String getDispMyDespatches() {
        return gDesp;
    }
    public void setDispMyDespatches(String Desp) {
        this.gDesp = Desp;
    }

    public int getBadgeCount() {
        return badgeCount;
    }
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    /**
     * gCommodity and Commodity are separate fields with their own accessors; setting one does not
     * change the other.
     */
    public String getgCommodity() {
        return gCommodity;
    }
    public void setgCommodity(String gCommodity) {
        this.gCommodity = gCommodity;
    }

    public String getCommodity() {
        return Commodity;
    }
    public void setCommodity(String Commodity) {
        this.Commodity = Commodity;
    }

    public String getUserID() {
        return UserID;
    }
    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    /**
     * The names differ: setUser stores the value this getter returns.
     */
    public String getUserName() {
        return User;
    }
    public void setUser(String User) {this.User = User;}

    public String getDeviceID() {
        return DeviceID;
    }
    public void setDeviceID(String DeviceID) {this.DeviceID = DeviceID;}

    /**
     * Each getter returns the live list, not a copy, and as a raw type, so callers cast elements
     * to String themselves, and any add or clear they make affects every reader.
     */
    public ArrayList getarrEvent(){return arrEvent;}
    public void addarrEvent(String Event){this.arrEvent.add(Event);}
    public void cleararrEvent(){this.arrEvent.clear();}

    /**
     * arrStatus, arrChannel, arrChannelCode and arrSampleType have no clear method here, so
     * repeated add calls keep appending unless a caller clears the list it gets back.
     */
    public ArrayList getarrStatus(){return arrStatus;}
    public void addarrStatus(String Status){this.arrStatus.add(Status);}

    public ArrayList getarrChannel(){return arrChannel;}
    public void addarrChannel(String LocType){this.arrChannel.add(LocType);}

    public ArrayList getarrChannelCode(){return arrChannelCode;}
    public void addarrChannelCode(String LocCode){this.arrChannelCode.add(LocCode);}

    public ArrayList getarrtPurpose(){return arrtPurpose;}
    public void addarrtPurpose(String Purpose){this.arrtPurpose.add(Purpose);}
    public void cleararrtPurpose(){this.arrtPurpose.clear();}

    public ArrayList getarrePurpose(){return arrePurpose;}
    public void addarrePurpose(String Purpose){this.arrePurpose.add(Purpose);}
    public void cleararrePurpose(){this.arrePurpose.clear();}

    public ArrayList getarrPurpose(){return arrPurpose;}
    public void addarrPurpose(String Purpose){this.arrPurpose.add(Purpose);}
    public void cleararrPurpose(){this.arrPurpose.clear();}

    public ArrayList getarrMode(){return arrMode;}
    public void addarrMode(String Mode){this.arrMode.add(Mode);}
    public void cleararrMode(){this.arrMode.clear();}

    public ArrayList getarrtPurposeCode(){return arrtPurposeCode;}
    public void addarrtPurposeCode(String PurposeCode){this.arrtPurposeCode.add(PurposeCode);}
    public void cleararrtPurposeCode(){this.arrtPurposeCode.clear();}

    public ArrayList getarrePurposeCode(){return arrePurposeCode;}
    public void addarrePurposeCode(String PurposeCode){this.arrePurposeCode.add(PurposeCode);}
    public void cleararrePurposeCode(){this.arrePurposeCode.clear();}

    public ArrayList getarrPurposeCode(){return arrPurposeCode;}
    public void addarrPurposeCode(String PurposeCode){this.arrPurposeCode.add(PurposeCode);}
    public void cleararrPurposeCode(){this.arrPurposeCode.clear();}

    public ArrayList getarrSampleType(){return arrSampleType;}
    public void addarrSampleType(String SampleType){this.arrSampleType.add(SampleType);}

    public ArrayList getarrStyle(){return arrStyle;}
    public void addarrStyle(String Style){this.arrStyle.add(Style);}
    public void cleararrStyle(){this.arrStyle.clear();}

    public ArrayList getarrPID(){return arrPID;}
    public void addarrPID(String PID){this.arrPID.add(PID);}
    public void cleararrPID(){this.arrPID.clear();}

    public ArrayList getarrParty(){return arrParty;}
    public void addarrParty(String Party){this.arrParty.add(Party);}
    public void cleararrParty(){this.arrParty.clear();}

    public ArrayList getarrCity(){return arrCity;}
    public void addarrCity(String City){this.arrCity.add(City);}
    public void cleararrCity(){this.arrCity.clear();}

    /**
     * Returns the text after the last '/'. For "dir/sub/report.pdf", lastIndexOf gives 7 and the
     * result is "report.pdf". With no '/', the index is -1 and the whole string comes back. A
     * trailing '/' yields an empty name.
     */
    public String getFileName(String filePath) {
        // To get File Name from URL.
        String fileName;
        int StartIndex = filePath.lastIndexOf('/');
        int EndIndex = filePath.length();
        fileName = filePath.substring(StartIndex + 1, EndIndex);
        //Print FileName
        System.out.println("Start:" + StartIndex + "\t\tEnd:" + EndIndex + "\t\tName:" + fileName);
        return (fileName);
    }

    public String getModule() {return Module;}

    public String getPHPHomePage() {return PHPHomePage;}

    public  String getPHPPage(){return PHPPage;}

    public String getVersion(){return Version;}
}
