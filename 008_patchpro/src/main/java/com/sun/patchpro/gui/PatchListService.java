package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.NoResultException;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 *            This panel displays a list of patches needed on a host;
 *            this panel is the services mode version of PatchList.
 * The difference between PatchList and PatchListService is that this panel 
 * uses the patchlist information saved by PatchPro, rather than
 * spawning a new assessment thread. 
 *
 */

public class PatchListService extends VOptionPane {

    PatchPro model;
    PatchProWizard wiz;
    Container container;

    private JLabel headingLabel;

    /**
     * Static, so the heading and title are shared by every instance and outlive a single visit to
     * the panel.
     */
    static String headingString = null;
    static String staticContentTitle = null;
    String noPatchReqdString = null;

    private PatchList patchList;


    public PatchListService(PatchPro model,  PatchProWizard wiz, Container container) {
        super(null);

        this.container = container;

        this.model = model;
        this.wiz = wiz;

        this.title=ConstantsBase.patchListTitle;

        noPatchReqdString = ConstantsBase.patchListNoPatchReqdMsg;
    }

    /**
     * Called in order to enter the Service mode version 
     * of the patch list panel.  Pulls the patchList out of <code>PatchPro</code> and its heading string.  
     * Disables the next button if no patches are listed.
     * @see PatchPro
     */
    public void start(){
             patchList = null;
             try{
                patchList = model.getNeededPatches();

                // An empty list shows the no-patch message and hides Next. If getNeededPatches
                // fails, patchList stays null and no table is shown.
                if (patchList.size()<=0) {
                     headingString = noPatchReqdString;
                    wiz.setNextButton(false);
                }
            }catch (NoResultException nre){
                log.println(this,4,"Received Exception: "+nre.getMessage());
            }
            catch (Exception e){
                log.println(this,4,"Received Exception: "+e.getMessage());
            }

            setupContentPane();

            //update the content title in case another display has changed it
            if ( staticContentTitle!=null ) {
                this.contentTitle = staticContentTitle;
                setContentTitle(contentTitle);
                }

            // Once downloads are done, Next becomes Install; otherwise it is Download. With no
            // patches, Next returns to the main panel.
            if ( patchList != null && patchList.size()>0 ) {
                if (PatchProWizard.downloadPatchDone) {
                    wiz.setNextButtonLabel(ConstantsBase.installButtonLabel);
                    wiz.setNext("Install_progress");
                } else {
                    wiz.setNextButtonLabel(ConstantsBase.downloadButtonLabel);
                    wiz.setNext("Download_progress");
                }
            }else {
                wiz.setNext("Main_setup");
            }

            wiz.setBackButtonEnabled(false);
            wiz.setCancel("Main_setup");
    }


    protected void setupContentPane(){

       headingLabel = new JLabel(headingString);

        JComponent contentPane = this.contentPane.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        Constraints.constrain(contentPane, headingLabel, 0, 0, 1, 1, 0, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 5, 0);

        if (patchList != null && patchList.size()>0) {
            PatchListModel tableModel = new PatchListModel(this);
            JTable table = new JTable(tableModel);
            TableColumn column = null;
            // Only two columns exist; the ID column is narrow (10) next to the synopsis (100).
            for (int i = 0; i < 2; i++) {
                column = table.getColumnModel().getColumn(i);
                if (i == 0) {
                    column.setPreferredWidth(10);
                } else {
                    column.setPreferredWidth(100);
                }
            }

            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(300,300));

            Constraints.constrain(contentPane, scrollPane, 0, 1, 1, 2,0, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 5, 0);
        }

        contentPane.validate();
        contentPane.repaint();

    }

    /**
     * Called on leaving the Service mode version of the patch list panel.
     */
    public boolean stop(){
     contentPane.getContentPane().removeAll();
     return true;
    }



    /* A simple table model to display the needed patch list -- the same as PatchList class.
     */
    static class PatchListModel extends AbstractTableModel {

         Class[] columnClasses;
         String[] headers;
         private final PatchListService outer;

         static Class stringClass;

         PatchListModel(PatchListService outer) {
             this.outer = outer;
             // Both columns are typed as String; the class is looked up once and cached in the
             // static field.
             columnClasses = new Class[] {
                 (stringClass == null) ? 
                  stringClass = classForName("java.lang.String") : stringClass,
                  (stringClass == null) ?
                  stringClass = classForName("java.lang.String") : stringClass
             };
             headers = new String[2];
             headers[0] = ConstantsBase.patchListTableHeader1;
             headers[1] = ConstantsBase.patchListTableHeader2;
         }

         public int getRowCount() {
            return outer.patchList.size();
         }
         public int getColumnCount() {
             return columnClasses.length;
         }

         public Class getColumnClass(int col) {
             return columnClasses[col];
         }

         public String getColumnName(int col) {
             return headers[col];
         }

         /**
          * A row the list no longer has shows as empty rather than throwing. Column 0 is the patch
          * ID and any other column is the synopsis.
          */
         public Object getValueAt(int row, int col)  {
             Patch p = null;
             Object value = null; 

             try {
                p = outer.patchList.getPatchAt(row);
             } catch (NoSuchPatchException nspe) {
                 return null;
             } 

             if (col == 0)
                value =  p.getPatchID().getPatchID();
             else
                value = p.getPatchInfo().getSynopsis();

             return value;
         }

        static Class classForName(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                // Turns the checked lookup failure into an error, since a missing core class can't
                // be handled here.
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
     }


}
