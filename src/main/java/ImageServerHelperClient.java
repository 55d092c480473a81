import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends queued strings over one TCP connection from a background thread. Each string is framed
 * between STX and ETX, and the thread reconnects whenever the connection fails.
 */
public class ImageServerHelperClient  implements Runnable {

	private ArrayBlockingQueue<String>	sendQueue = null; //Q of strings to be sent
	private	String			serverIp = "127.0.0.1";      //IP to send to
	private	int				serverPort = 2023;           //Port to send to
	private	int				maxQueue = 200;              //Max size of Q of strings pending to be sent.
	private Boolean			runThread = true;            //Flag to signal sender connection thread to bail
	private Boolean			bConnected = false;          //Flag to signal if we have a connection up
	private Thread			thread;                      //Thread object
	private	Socket			clientSocket = null;         //Client socket
	private OutputStreamWriter wr = null;

   private final static char STX = 0x02;
   private final static char ETX = 0x03; 
	
	public	ImageServerHelperClient(){
		
	}
	
	/**
	 * The sender thread is started before this constructor returns.
	 */
	public ImageServerHelperClient(int serverPort, String serverIp, ArrayBlockingQueue<String>  sendQueue){
		setServerPort(serverPort);
		setServerIp(serverIp);
		setSendQueue(sendQueue);
		start();
	}
	
	public void start(){
		
		//if the sendQ has not been initilized
		//by the caller, initialize a new one
		if(this.sendQueue == null){
			// Capacity comes from maxQueue only here, so setMaxQueue has effect only before start
			// and only when no queue was supplied. The true flag makes blocked producers proceed
			// in FIFO order.
			sendQueue = new ArrayBlockingQueue<String>(this.maxQueue,true);
		}

		//setup the thread that handles the
		//DIALOG with the other end
		thread = new Thread(this);
		thread.start();
	}
	
	public void shutdown(){
		//signal the thread to stop running
		runThread = false;
		// The interrupt wakes the thread out of its poll or retry sleep. The loop then sees
		// runThread at once instead of after up to 5 seconds.
		thread.interrupt();
	}

	public Boolean queueEntry(Boolean block, String sendString){
		//Use add - throws exception
		if(!block){	
			// add throws IllegalStateException when the queue is full instead of returning false.
			// A null string throws NullPointerException on both paths, but only the blocking path
			// catches it and returns false.
			return this.sendQueue.add(sendString);
		}else{
			//use put - will block if Q is full...but never times out
			try{
				this.sendQueue.put(sendString);				
			}catch (Exception ex){
				System.out.println(String.format("Exception queuing entry to send to port %d on %s",serverPort,serverIp));
				System.out.println(String.format("Exception was: %s",ex.getMessage()));
				return false;
			}
			return true;
		}
	}
	
	public void run(){
		String 				queueEntry = null;
		InetSocketAddress	address = null;
		
		while(this.runThread)
		{
			//if we are not connected, open the connection
			if(!this.bConnected){
				try{

					// NO_PROXY connects directly even when a system SOCKS proxy is configured.
					clientSocket = new Socket(Proxy.NO_PROXY);
					
					System.out.println(String.format("Connecting to port %d on %s",serverPort,serverIp));
					
					address = new InetSocketAddress(this.serverIp,this.serverPort);					
					System.out.println(String.format("Connected to port %d on %s",serverPort,serverIp));
					
					//make connection
					clientSocket.connect(address);
					// Closing then waits up to 3 seconds for unsent data to go out.
					clientSocket.setSoLinger(true,3);
					clientSocket.setKeepAlive(true);
					// Each message leaves as soon as it is flushed instead of waiting to be
					// coalesced with later writes.
					clientSocket.setTcpNoDelay(true);
					// Encodes with the platform default charset, so the receiver has to decode the
					// same way.
					wr = new OutputStreamWriter(clientSocket.getOutputStream());
					this.bConnected = true;
			 					 
				}catch(Exception ex) {
					System.out.println(String.format("Unable to connect to port %d on %s",serverPort,serverIp));
					System.out.println(String.format("Exception was: %s",ex.getMessage()));
					// A failed connect is retried every 5 seconds until shutdown.
					try{Thread.sleep(5000);}catch(Exception exx){};
					continue;
				}
			}
			
			queueEntry = null;
			
			//get a queue entry
			try{
				// The 500 ms timeout makes the loop recheck runThread even when nothing is queued.
				queueEntry = this.sendQueue.poll(500,TimeUnit.MILLISECONDS);
			}catch (Exception ex){
				continue;
			}
			
			//the poll timed out. No big deal.
			if(queueEntry == null){
				continue;
			}

			try{
				
				// The payload is written unescaped, so an ETX inside an entry cannot be told apart
				// from the end of the frame.
				wr.write(STX);
				wr.write(queueEntry);
				wr.write(ETX);
				wr.flush();
				System.out.println(String.format("Sent to port %d on %s: %s",serverPort,serverIp,queueEntry));
    
			}catch(Exception ex){				
				// The entry that failed is dropped, not re-queued. Closing the writer also closes
				// the socket, and the next pass reconnects.
				System.out.println(String.format("Exception writing to port %d on %s",serverPort,serverIp));
				System.out.println(String.format("Exception was: %s",ex.getMessage()));
				//Oops. Something went wrong.
				this.bConnected = false;
				try{
					wr.close();
				}catch(Exception exx){};
				try{Thread.sleep(500);}catch(Exception exx){};
			}
			
		}
		try{
			// wr is still null if no connection was ever made; the catch absorbs that.
			wr.close();
		}catch(Exception exx){};
	}

	
	//Getters and setters
	public ArrayBlockingQueue<String> getSendQueue() {
		return sendQueue;
	}

	public void setSendQueue(ArrayBlockingQueue<String> sendQueue) {
		this.sendQueue = sendQueue;
	}
	
	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getMaxQueue() {
		return maxQueue;
	}

	public void setMaxQueue(int maxQueue) {
		this.maxQueue = maxQueue;
	}

}
