package com.sun.patchpro.log;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Writes trace messages either to a size-limited file, to stdout, or to an OS-specific logger.
 */
public class ApplicationLog implements Log
{
	/**
	 * Constructs output stream for trace/archived output messages.
	 * 
	 * @param outfilePath path of the output file, or "system" to log to the operating system
	 */
	public ApplicationLog( String outfilePath )
	{
		try
		{
			String traceFilePath = outfilePath;
			
			if( traceFilePath != null )
			{
				file = new File( traceFilePath );
			}
			else
			{
				file = null;
			}
		
			// A null, empty or "system" path delegates to a class named
			// com.sun.patchpro.log.<OSName>SystemLogger, loaded by reflection.
			if( file == null || file.getPath().equals( "system" ) || file.getPath().equals("") )
			{
				// the value system means we are to log to the operating system
				// by instantiating a Log and delegating to it
				
				String osname = Host.getOSName( );

				String osSystemLoggerName = osname + "SystemLogger";
				OSSystemLogger = (Log)Class.forName( "com.sun.patchpro.log." + osSystemLoggerName ).newInstance( );
			}
			else
			{
				properties = PatchProProperties.getInstance( );

				String installDirName = properties.getProperty( "patchpro.installdir.ppro" );
				
				File parentFile;
				String parentFilePath;

				// construct the full qualified pathName of the file
				if( file.isAbsolute( ) )
				{
					parentFile = file;
				}
				else
				{
					// A relative log path is resolved against the patchpro.installdir.ppro
					// property.
					parentFilePath = installDirName + System.getProperty( "file.separator" ) + file.getPath( );
					file = new File( parentFilePath );
				}
				parentFile = file.getParentFile( );
				// if the parentFile does not exist, make the the directories
				if( !parentFile.exists( ) )
				{
					parentFile.mkdirs( );
				}
				file.createNewFile( );
				
				if( file.canWrite( ) )
				{
					raFile = new RandomAccessFile( file, "rw" );
				
					String logSizeStr = properties.getProperty( "patchpro.log.size", DEFAULTLOGSIZE );
					// A non-numeric patchpro.log.size throws NumberFormatException, which the
					// general catch below handles.
					logSize = (new Integer( logSizeStr )).intValue( );
				
					// initialize wrap state
					wrap = false;
					writeToStdOut = false;
				}
				else
				{
					System.out.println( "WARNING: Cannot access patchpro log facilities. Messages shall be redirected to stdout." );
					writeToStdOut = true;
				}
				// The level defaults to "0", so only EMERGENCY messages pass unless
				// patchpro.log.level is raised.
				String logLevelStr = properties.getProperty( "patchpro.log.level", TRACEOFF );
				logLevel = (new Integer( logLevelStr )).intValue( );
			}
		}
		catch( java.io.FileNotFoundException fnfe )
		{
			// On any setup failure, the shared PatchProLog is switched to log everything to
			// stdout.
			try
			{
				PatchProLog.getInstance( ).setLogger( new LogEverything( System.out ) );
				PatchProLog.getInstance().printStackTrace( this, PatchProLog.ERROR, fnfe );
			}
			catch( Exception e1)
			{
				System.err.println( "ERROR: " + e1.getMessage() );
				e1.printStackTrace( );
			}
		}
		catch( java.io.IOException ioe )
		{
			try
			{
				PatchProLog.getInstance().setLogger( new LogEverything( System.out ) );
				PatchProLog.getInstance().printStackTrace( this, PatchProLog.ERROR, ioe );
			}
			catch( Exception e2)
			{
				System.err.println( "ERROR: " + e2.getMessage() );
				e2.printStackTrace( );
			}
			
		}
		catch( Exception e )
		{
			try
			{
				PatchProLog.getInstance().setLogger( new LogEverything( System.out ) );
				PatchProLog.getInstance( ).printStackTrace( this, PatchProLog.ERROR, e );
			}
			catch( Exception e3)
			{
				System.err.println( "ERROR: " + e3.getMessage() );
				e3.printStackTrace( );
			}
		}
	}
  
	/**
	 * Writes properly formatted archive/trace infomration to the
	 * configured trace destination.
	 * 
	 * @param o source Object
	 * @param loggingLevel logging level
	 * @param s String message
	 */
	public synchronized void print( Object o, int loggingLevel, String s )
	{
		if( OSSystemLogger == null )
		{
			String level = "<unknown>";
			switch( loggingLevel )
			{
				case 0:
					level = "EMERGENCY";
					break;
				case 1:
					level = "ALERT";
					break;
				case 2:
					level = "CRITICAL";
					break;
				case 3:
					level = "ERROR";
					break;
				case 4:
					level = "WARNING";
					break;
				case 5:
					level = "NOTICE";
					break;
				case 6:
					level = "INFO";
					break;
				case 7:
					level = "DEBUG";
					break;
			}

			// Lower numbers are more severe, and a message is written only if its level is at or
			// below the configured level.
			if( loggingLevel <= logLevel )
			{
				StringBuffer buffer = new StringBuffer( );
			
				buffer.append( ( new Date( ) ).toString( ) + "(" + level + ")" + "=> " );
				buffer.append( o.toString( ) + " <=" + s );
			
				String traceMessage = buffer.toString( );
			
				if( writeToStdOut )
				{
					System.out.println( traceMessage );
				}
				else
				{
					try
					{
						// if limit has been reached and we are not wrapped yet, set wrap boolean
						long filesize = raFile.length( );
						// Once set, wrap stays true for the life of this object, so every later
						// write rewrites the file.
						if( !wrap  && ( (filesize + traceMessage.length( ) ) > logSize ) )
						{
							wrap = true;
						}
						if( wrap )
						{
							// read into buffer then write to temp file
							String fileName = null;
						
							fileName = file.getAbsolutePath( );
							RandomAccessFile raTempFile = null;
							// The number of lines in the new message is counted so that the same
							// number of oldest lines can be dropped from the start of the file.
							StringTokenizer st = new StringTokenizer( traceMessage, "\n" );
						
							int number_of_lines = 0;
							int offset=0;
							String line;
							try
							{
								while( st.hasMoreElements() )
								{
									line = ( String )st.nextElement();
									number_of_lines++;
								}
							}
							catch( java.util.NoSuchElementException e )
							{
								System.err.println( "ERROR: " + e.getMessage( ) );
								e.printStackTrace( );
							}
						
							raFile.seek( 0 );
						
							for( int i = 0; i < number_of_lines; ++i )
							{				
								line = raFile.readLine( );	
								if( line != null )
								{
									// The + 1 assumes each line ends in a single "\n" byte, so
									// offsets are byte positions only for single-byte text.
									offset = offset + line.length( ) + 1;
								}		
							}
							offset = (int)Math.min( offset, filesize );
							raFile.seek( offset );
						
							// create the temp file
							byte buf[] = new byte[ (int)filesize - offset ];
						
							File tempFile = new File( fileName + ".tmp" );
							tempFile.createNewFile( );
						
							raTempFile = new RandomAccessFile( tempFile, "rw" );
						
							raFile.readFully( buf );
						
							raTempFile.write( buf, 0, buf.length );
						
							// write file buffer to it
							raTempFile.writeBytes( traceMessage );
						
							// copy tmp file over keeping the same name as original file
							raTempFile.close( );
							// Both files are closed before the rename so the temp file can replace
							// the log.
							raFile.close( );
							
							boolean status = tempFile.renameTo( new File( fileName ) );
						
							this.file = new File( fileName );
							if( !this.file.exists( ) )
							{
								this.file.createNewFile( );
							}
							// The log is reopened because the rename replaced the file behind the
							// old handle.
							this.raFile = new RandomAccessFile( this.file, "rw" );
						
							raTempFile = null;
							tempFile = null;
						}
						else
						{
							raFile.seek( raFile.length( ) );
							raFile.writeBytes( traceMessage );
						}
					}
					catch( java.io.IOException i )
					{
						try
						{
							PatchProLog.getInstance().setLogger( new LogEverything( System.out ) );
							PatchProLog.getInstance().printStackTrace( this, PatchProLog.ERROR, i );
						}
						catch( Exception e4)
						{
							System.err.println( "ERROR: " + e4.getMessage() );
							e4.printStackTrace( );
						}
					}
				}
			}
		}
		else
		{
			// When an OS logger is present, filtering by level is left to that logger.
			OSSystemLogger.print( o, loggingLevel, s );
		}
	}

	//  A Log implementation that just passes everything on to the applicable OS system logger
	private Log OSSystemLogger = null;
	
	private PatchProProperties properties = null;
	
	private int logSize;
	private int logLevel;
	private boolean wrap;
	private boolean writeToStdOut;
	
	private File file;
	private RandomAccessFile raFile;
	
	private static final String DEFAULTLOGSIZE = "50000"; 
	private static final String TRACEOFF = "0";
	private static final String TRACEON = "1";
}
