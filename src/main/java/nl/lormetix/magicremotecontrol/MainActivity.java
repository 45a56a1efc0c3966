/*
 * Remote-control screen that drives a motor controller over a WebSocket using 8-byte binary
 * frames. A connect click opens the socket. When it opens, the controls appear, a no-noodstop
 * frame is sent and a 1.5 s timer starts polling the speed and noodstop state. Button handlers
 * build or pick a frame and send it through the shared mWs, while binary replies go through
 * parseBytes, which updates the log, the actual speed and the noodstop images. Callbacks arrive on
 * OkHttp and timer threads, so every view change is posted with runOnUiThread. Closing or failure
 * hides the controls and stops the timer.
 */
package nl.lormetix.magicremotecontrol;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MainActivity extends AppCompatActivity {

    private Button btn_connect;
    private Button btn_motorOn;
    private Button btn_motorOff;
    private Button btn_noodstop;
    private Button btn_noNoodstop;
    private Button btn_scaleToggle;

    private ImageButton btn_speedUp;
    private ImageButton btn_speedDown;

    private TextView output;
    private TextView textWifi;
    private TextView actualSpeed;
    private TextView askedSpeed;
    private TextView labelActualSpeed;
    private TextView labelAskedSpeed;
    private ImageView imgAllClear;
    private ImageView imgEmergencyStop;

    /**
     * One client serves every connect click, and each newWebSocket call on it opens a separate
     * socket.
     */
    private OkHttpClient client;

    /**
     * Socket that all senders write to, assigned by btn_connect and again in onOpen. It is null
     * before the first connect, and the sending controls stay hidden until onOpen shows them.
     */
    private WebSocket mWs;

    /**
     * Raw byte from the last noodstop read reply. It is written on the socket thread and read
     * later by the posted runnable in showEmergencyImg, where only the value 1 shows the stop
     * image.
     */
    private int noodstopState;

    //Timer
    private Timer timer;
    /**
     * Body of each poll tick; start() wraps it in a fresh task so polling can be scheduled again
     * after a stop.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            btn_readSpeed();
        }
    };

    /**
     * Last requested speed in display units, starting at 0; the speed buttons step it and resend
     * it.
     */
    private double Speed = 0;
    /**
     * Step size for the speed buttons. It is only ever assigned 0.1 or 1, so the exact == tests in
     * the speed handlers match.
     */
    private double Scale = 0.1;
    private boolean isSocketConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Buttons
        btn_connect = findViewById(R.id.btn_connect);
        btn_motorOn = findViewById(R.id.btn_motorOn);
        btn_motorOff = findViewById(R.id.btn_motorOff);
        btn_noodstop = findViewById(R.id.btn_noodstop);
        btn_noNoodstop = findViewById(R.id.btn_noNoodstop);
        btn_scaleToggle = findViewById(R.id.btn_scaleToggle);

        btn_speedUp = findViewById(R.id.imgbtn_speedUp);
        btn_speedDown = findViewById(R.id.imgbtn_speedDown);

        //TextViews
        output = findViewById(R.id.output);
        textWifi = findViewById(R.id.textWifi);
        actualSpeed = findViewById(R.id.actualSpeed);
        askedSpeed = findViewById(R.id.askedSpeed);
        labelActualSpeed = findViewById(R.id.labelActualSpeed);
        labelAskedSpeed = findViewById(R.id.labelAskedSpeed);

        //ImageViews
        imgAllClear = findViewById(R.id.imgAllClear);
        imgEmergencyStop = findViewById(R.id.imgEmergencyStop);

        client = new OkHttpClient();

        //Buttons onclicks
        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_connect();
            }
        });

        btn_motorOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_motorOn();
            }
        });

        btn_motorOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_motorOff();
            }
        });

        btn_speedUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_speedUp();
            }
        });

        btn_speedDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_speedDown();
            }
        });

        btn_scaleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_scaleToggle();
            }
        });

        btn_noodstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_noodstop();
            }
        });

        btn_noNoodstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_noNoodstop();
            }
        });

        // isSocketConnected starts false, so a fresh screen shows only the connect button and
        // Wi-Fi text until onOpen calls showButtons.
        if(!isSocketConnected){
            hideButtons();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel polling so the timer thread stops sending frames once the activity is gone.
        stop();
    }

    //Start timer
    public void start() {
        // A non-null timer means polling is already active, so a second onOpen does not add a
        // second poller.
        if(timer != null){
            return;
        }
        timer = new Timer();
        // Polls every 1500 ms, starting immediately. A TimerTask can be scheduled only
        // once and stop() cancels the timer, so each start schedules a new task that runs timerTask.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timerTask.run();
            }
        }, 0, 1500);
    }

    //Stop timer (if running)
    public void stop() {
        if(timer == null){
            return;
        }
        // Clearing the field after cancel lets a later start() create a new timer.
        timer.cancel();
        timer = null;
    }

    private void parseBytes(ByteString bytestring)
    {
        // Runs on the socket thread. The first two bytes pick a write echo (01 06) or a read reply
        // (01 03), and later bytes pick the field; frames that match nothing are ignored.
        int number=0;
        byte[] reply = bytestring.toByteArray();

        // Every branch below reads up to reply[3], so shorter frames are dropped; the speed
        // branches also check their own longer lengths.
        if (reply.length < 4){
            return;
        }

        //if write command is send
        if (reply[0] == 0x01 && reply[1] == 0x06){

            //when set speed received
            if (reply[2] == 0x00 && reply[3] == 0x0A && reply.length >= 6){
                // Big-endian unsigned 16-bit value: bytes 05 6D give 0x056D = 1389, which
                // realspeed turns into 10.0048 and the log shows as "SET SPEED 10".
                number = ((reply[4] & 0xFF) << 8) + ((reply[5] & 0xFF));
                double realspeed = realspeed(number);

                //return rounded number (so no 10.000001 remains)
                DecimalFormat df2 = new DecimalFormat("0.#");
                output("<< SET SPEED " + df2.format(realspeed));
            }
            //when motor off received
            if (reply[2] == 0x00 && reply[3] == 0x00){
                output("<< MOTOR OFF");
            }
            //when motor on received
            if (reply[2] == 0x00 && reply[3] == 0x01){
                output("<< MOTOR ON");
            }
            //when noodstop received
            if (reply[2] == (byte) 0xBB && reply[3] == (byte) 0xDD){
                output("<< NOODSTOP");
            }
            //when no noodstop received
            if (reply[2] == (byte) 0xBB && reply[3] == (byte) 0x00){
                output("<< NO NOODSTOP");
            }
        }

        //if read command is send
        if(reply[0] == 0x01 && reply[1] == 0x03){

            //when actual speed received
            if (reply[2] == 0x02 && reply.length >= 5){
                // Here byte 2 equals 2 and the value sits in bytes 3-4, one position earlier than
                // in the write echo above.
                number = ((reply[3] & 0xFF) << 8) + ((reply[4] & 0xFF));
                double realspeed = realspeed(number);

                //round number and display in textview (so no 10.000001 remains)
                DecimalFormat df2 = new DecimalFormat("0.#");
                actualSpeed(df2.format(realspeed));
            }

            //when noodstop state received
            if (reply[2] == 0x01){
                // Stored as a signed byte; showEmergencyImg compares it with 1 when its posted
                // runnable runs.
                noodstopState = reply[3];
                showEmergencyImg();
            }
        }
    }

    //Setup the websocket to connect (the launching Intent may give another controller address)
    private void btn_connect()
    {
        // Uses the launching Intent's address extra when present, else the built-in default URL.
        // Each click opens a new socket and replaces mWs, and the listener's callbacks do the
        // rest.
        String address = getIntent().getStringExtra("address");
        Request request = new Request.Builder().url(address != null ? address : "ws://192.168.4.1:81").build();
        EchoWebSocketListener listener = new EchoWebSocketListener();
        mWs = client.newWebSocket(request, listener);
    }

    //Read currently running speed and noodstop state (called by the timer task)
    private void btn_readSpeed()
    {
        // Two read frames per tick, one for the running speed and one for the noodstop state; the
        // replies come back asynchronously through parseBytes.
        String readspeed= "0103D10A00019D34";
        mWs.send(ByteString.decodeHex(readspeed));
        String readnoodstop= "0103BB000000612e";
        mWs.send(ByteString.decodeHex(readnoodstop));
    }

    //Turn motor on
    private void btn_motorOn()
    {
        // Each command handler clears the log, logs the outgoing command, then sends a fixed
        // 8-byte frame; parseBytes logs the matching 01 06 reply below it.
        clearOutput();
        output(">> MOTOR ON");
        String motorOn= "01060001000119CA";
        mWs.send(ByteString.decodeHex(motorOn));
    }

    //Turn motor off
    private void btn_motorOff()
    {
        clearOutput();
        output(">> MOTOR OFF");
        String motorOff= "01060000000089CA";
        mWs.send(ByteString.decodeHex(motorOff));
    }

    //Set motor at emergency stop
    private void btn_noodstop()
    {
        clearOutput();
        output(">> NOODSTOP");
        String noodstop = "0106BBDD00003d14";
        mWs.send(ByteString.decodeHex(noodstop));
    }

    //remove noodstop
    private void btn_noNoodstop()
    {
        clearOutput();
        output(">> NO NOODSTOP");
        String nonoodstop = "0106BB000000ad2e";
        mWs.send(ByteString.decodeHex(nonoodstop));
    }

    /*
    * HOW TO SEND FROM INPUT
    *
    *<default command>010600 00 0A <FFFF> ??<CRC>
    */
    private void set_speed(double speed)
    {
        // The speed frame is built at run time because its last two bytes are a CRC over the first
        // six. The asked-speed label shows the same "0.#" text that is logged.
        DecimalFormat df2 = new DecimalFormat("0.#");
        String speedstring = df2.format(speed);
        askedSpeed(speedstring);

        clearOutput();

        //prepare byte array
        byte[] adrspeed = {1,6,0,10,0,0};

        // send data
        short s = internspeed(speed);
        adrspeed[5] = (byte) (s & 0xff);
        adrspeed[4] = (byte) ((s >> 8) & 0xff);

        // ModRTU_CRC returns the CRC with its bytes swapped, so unpacking the result high byte
        // into crc[0] puts the register's low byte first in the frame.
        int crcReturn = ModRTU_CRC(adrspeed, 6);
        byte[] crc = new byte[2];
        crc[1] = (byte) (crcReturn & 0xff);
        crc[0] = (byte) ((crcReturn >>> 8) & 0xff);

        byte[] frame = new byte[8];
        System.arraycopy(adrspeed, 0, frame, 0, adrspeed.length);
        System.arraycopy(crc, 0, frame, 6, crc.length);

        // The frame goes through a hex string and decodeHex back to the same 8 bytes before
        // sending.
        String speedHex = encodeHexString(frame);

        output(">> SET SPEED " + speedstring);
        mWs.send(ByteString.decodeHex(speedHex));
    }

    //Increase speed when imagebutton speedUp is clicked
    private void btn_speedUp()
    {
        // Steps up only while below the limit. With step 0.1 the speed can reach about 20; with
        // step 1, 18.5 becomes 19.5 and further clicks leave it there. set_speed runs even when
        // nothing changed, so the current speed is resent.
        if(Scale==0.1 && Speed<20d) {
            Speed +=0.1;
        }
        if(Scale==1 && Speed<19d) {
            Speed +=1;
        }
        set_speed(Speed);
    }

    //Decrease speed when imagebutton speedDown is clicked
    private void btn_speedDown()
    {
        // Mirror of speed up: with step 0.1 it stops near 0.1, and with step 1 it stops once at or
        // below 1, e.g. 1.5 becomes 0.5.
        if(Scale==0.1 && Speed>0.1d) {
            Speed -=0.1;
        }
        if(Scale==1 && Speed>1d) {
            Speed -=1;
        }
        set_speed(Speed);
    }

    //Switch speed between decimals(0.1) and integers
    private void btn_scaleToggle()
    {
        // Only changes the step; the next speed click uses it.
        if(Scale==0.1){ Scale=1;} else{ Scale=0.1;}
    }

    //Method to convert speed to byte-data
    short internspeed(double speed)
    {
        // Scales display speed to controller units and rounds: speed 10 gives round(1388.505) =
        // 1389, and speed 20 gives 2777.
        return (short)(Math.round(speed * 138.89 - 0.395));
    }

    //Write outputtext to outputTextView
    private void output(final String txt)
    {
        // Called from socket, timer and UI threads, so the append is posted to the UI thread. Each
        // call adds a newline before the text, and posted runnables run in call order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                output.setText(output.getText().toString() + "\n" + txt);
            }
        });
    }

    //Clear outputTextView
    private void clearOutput()
    {
        // Posted like output(), so a clear followed by an output() in the same handler clears
        // first and then appends.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                output.setText("");
            }
        });
    }

    //Write current actual speed
    private void actualSpeed(final String txt)
    {
        // Posted because parseBytes calls this from the socket thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actualSpeed.setText(txt);
            }
        });
    }

    //Write current asked speed
    private void askedSpeed(final String txt)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                askedSpeed.setText(txt);
            }
        });
    }

    //Show/Hide controller buttons
    private void showButtons()
    {
        // Connected layout: hides the connect controls and both noodstop images, since
        // showEmergencyImg shows one after the first state reply, and shows the speed labels and
        // command buttons.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_connect.setVisibility(View.INVISIBLE); //Hide
                textWifi.setVisibility(View.INVISIBLE); //Hide

                imgEmergencyStop.setVisibility(View.INVISIBLE); //Hide
                imgAllClear.setVisibility(View.INVISIBLE); //Hide
                labelActualSpeed.setVisibility(View.VISIBLE); //show
                labelAskedSpeed.setVisibility(View.VISIBLE); //show
                askedSpeed.setVisibility(View.VISIBLE); //show
                actualSpeed.setVisibility(View.VISIBLE); //Show

                btn_motorOn.setVisibility(View.VISIBLE); //Show
                btn_motorOff.setVisibility(View.VISIBLE); //Show
                btn_noodstop.setVisibility(View.VISIBLE); //Show
                btn_noNoodstop.setVisibility(View.VISIBLE); //Show
                btn_speedUp.setVisibility(View.VISIBLE); //Show
                btn_speedDown.setVisibility(View.VISIBLE); //Show
                btn_scaleToggle.setVisibility(View.VISIBLE); //Show
            }
        });
    }

    //Show/hide emergency imgView's if noodstop received
    private void showEmergencyImg() {
        // Exactly one of the two images is visible after this runs: the stop image for state 1,
        // and the all-clear image for any other value, including 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noodstopState == 1) {
                    imgEmergencyStop.setVisibility(View.VISIBLE); //Show
                    imgAllClear.setVisibility(View.INVISIBLE); //Hide
                }
                else {
                    imgEmergencyStop.setVisibility(View.INVISIBLE); //Hide
                    imgAllClear.setVisibility(View.VISIBLE); //Show
                }
            }
        });
    }

    //Show/Hide controller buttons
    private void hideButtons()
    {
        // Disconnected layout, the inverse of showButtons: only the connect button and Wi-Fi text
        // stay visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_connect.setVisibility(View.VISIBLE); //Show
                textWifi.setVisibility(View.VISIBLE); //Show

                labelActualSpeed.setVisibility(View.INVISIBLE); //hide
                imgEmergencyStop.setVisibility(View.INVISIBLE); //Hide
                imgAllClear.setVisibility(View.INVISIBLE); //Hide
                labelAskedSpeed.setVisibility(View.INVISIBLE); //hide
                askedSpeed.setVisibility(View.INVISIBLE); //hide
                actualSpeed.setVisibility(View.INVISIBLE); //hide

                btn_motorOn.setVisibility(View.INVISIBLE); //hide
                btn_motorOff.setVisibility(View.INVISIBLE); //hide
                btn_noodstop.setVisibility(View.INVISIBLE); //hide
                btn_noNoodstop.setVisibility(View.INVISIBLE); //hide
                btn_speedUp.setVisibility(View.INVISIBLE); //hide
                btn_speedDown.setVisibility(View.INVISIBLE); //hide
                btn_scaleToggle.setVisibility(View.INVISIBLE); //hide
            }
        });
    }

    //Websocket listener (listening for open, message, closing and errors)
    private final class EchoWebSocketListener extends WebSocketListener
    {
        /**
         * 1000 is the WebSocket normal-closure status, used to answer the peer's close.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response)
        {
            // onOpen may run before newWebSocket() has returned to btn_connect(), so keep the open socket here.
            mWs = webSocket;
            output("Connected to websocket.");
            // Order matters: the controls appear, a no-noodstop frame goes out on the now-assigned
            // mWs, then polling starts.
            showButtons();
            btn_noNoodstop();
            start();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text)
        {
            // Text frames are only logged; all protocol handling is on the binary path.
            output("Receiving : " + text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes)
        {
            parseBytes(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason)
        {
            // Answers the peer's close, then returns the screen to the disconnected layout and
            // stops polling so the timer stops sending.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            output("Closing : " + code + " / " + reason);
            hideButtons();
            stop();
        }

        @Override
        public void onFailure(final WebSocket ws, final Throwable t, final Response r)
        {
            // Same cleanup as onClosing, so a failed socket also drops back to the connect screen.
            output("Error : " + t.getMessage());
            hideButtons();
            stop();
        }
    }

    public String byteToHex(byte num)
    {
        // Masking after the shift drops sign extension, so byte -1 (0xFF) gives "ff".
        // Character.forDigit yields lowercase digits, which decodeHex accepts.
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);

        return new String(hexDigits);
    }

    public String encodeHexString(byte[] byteArray)
    {
        // Two hex digits per byte, in array order, so an 8-byte frame gives a 16-character string.
        StringBuffer hexStringBuffer = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++)
        {
            hexStringBuffer.append(byteToHex(byteArray[i]));
        }

        return hexStringBuffer.toString();
    }

    //CRC check for speed cmd
    private static int ModRTU_CRC(byte[] buf, int len)
    {
        // CRC-16 with start value 0xFFFF and reflected polynomial 0xA001, the form used by Modbus
        // RTU, over the first len bytes of buf.
        int crc = 0xFFFF;
        for (int pos = 0; pos < len; pos++) {
            crc ^= buf[pos] & 0x00ff;        // XOR byte into least sig. byte of crc
            for (int i = 8; i != 0; i--) {    // Loop over each bit
                if ((crc & 0x0001) != 0) {      // If the LSB is set
                    crc >>= 1;                    // Shift right and XOR 0xA001
                    crc ^= 0xA001;
                } else                            // Else LSB is not set
                    crc >>= 1;                    // Just shift right
            }
        }
        // Swaps the two register bytes: a register value of 0x1234 is returned as 0x3412.
        return ((crc & 0xFF)<<8) + ((crc >> 8) & 0xFF);
    }

    /**
     * Inverse of internspeed(). Example: 1389 * 0.0072 + 0.004 = 10.0048, which the "0.#" format
     * shows as "10".
     */
    double realspeed(long speed)
    {
        // parseBytes passes an int from 0 to 65535, widened to long here.
        return (speed * 0.0072 + 0.004);
    }
}
