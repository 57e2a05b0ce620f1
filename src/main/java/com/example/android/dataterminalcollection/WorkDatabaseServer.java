package com.example.android.dataterminalcollection;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Activity holding one TCP socket to the database server at mServerName:mServerPort.
 */
public class WorkDatabaseServer extends AppCompatActivity {

	private static final String LOG_TAG    = "myServerApp";

	final String IP_DB_SERVER =
			"IP адрес сервера";

	final String PORT_DB_SERVER    =
			"Порт сервера";

	String mServerName    = "192.168.0.46"; // IP адрес сервера
	int mServerPort       = 6789; // Порт сервера
	private Socket mSocket= null;
	private SharedPreferences mSharedPref;

	private InputStream inputStream = null;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate( savedInstanceState );
	}

	/**
	 * Открывает исходящее соединение с сервером
	 * @throws Exception прокидываем наверх, если не получается создать сокет.
	 */
	public void openConnection() throws Exception {
		// Any earlier socket is closed first, so a repeated call never leaves an old socket open.
		closeConnection();
		try {
			mSocket = new Socket( mServerName, mServerPort );
		} catch ( IOException e ) {
			throw new Exception("Невозможно создать сокет: " + e.getMessage() );
		}
	}

	/**
	 * Закрывает соединение
	 */
	public void closeConnection() {
		if ( mSocket != null && !mSocket.isClosed() ) {
			try {
				mSocket.close();
			} catch ( IOException e ) {
				Log.e( LOG_TAG, "Невозможно закрыть сокет: " + e.getMessage() );
			} finally {
				mSocket = null;
			}
		}
		// mSocket is also set to null when the socket was already closed.
		mSocket = null;
	}

	/**
	 * Отправка данных серверу
	 * @param data отправляемые данные
	 * @throws Exception прокидываем наверх, если сокет не создан, закрыт
	 * или не получается отправить данные.
	 */
	public void sendData(byte[] data) throws Exception {
		if ( mSocket == null || mSocket.isClosed() )
			throw new Exception("Невозможно отправить данные. Сокет не создан или закрыт");
		try {
			mSocket.getOutputStream().write(data); // Отправляем данные
			mSocket.getOutputStream().flush(); // Завершаем передачу данных
		} catch ( IOException e ) {
			throw new Exception("Невозможно отправить данные: " + e.getMessage());
		}
	}

	/**
	 * Expects openConnection to have succeeded. A stream that can't be had or read is thrown,
	 * like sendData's failures, and is not taken for an empty answer.
	 */
	public String getDataDB() throws Exception {
		try {
			inputStream = mSocket.getInputStream();
		} catch (IOException e) {
			System.out.println( "Cant get input stream" );
			throw new Exception("Невозможно получить данные: " + e.getMessage());
		}
		int bytes_read = 0;  // количество считанных байтов
		String text = null;

		byte[] msgBuffer = new byte[4096];  // буфер для получения данных
		try {
			// читаем в буфер с нулевого байта
			bytes_read = inputStream.read(msgBuffer, 0, msgBuffer.length );
		} catch (IOException e) {
			System.out.println( e.getMessage() );
			throw new Exception("Невозможно получить данные: " + e.getMessage());
		}


		// A reply whose first byte is 10, a line feed, returns null as if no data came.
		if ( msgBuffer[0] == 10 ) {
			return text;
		}

		if (bytes_read > 0) {                             // данные получены
			// Bytes are decoded with the platform default charset, unlike the UTF-8 used for
			// serial data.
			text = new String(msgBuffer, 0, bytes_read);
			System.out.println( text);
		} else if (bytes_read == -1)        // конец потока: сервер закрыл соединение
		{
			System.out.println( "close socket" );
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return text;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeConnection();
	}

}
