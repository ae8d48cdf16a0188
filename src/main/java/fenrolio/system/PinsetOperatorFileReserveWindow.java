package fenrolio.system;

import java.awt.GridLayout;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 <strong>PinsetOperatorFileReserveWindow</strong>
 - PinsetOperator に於ける Copy / Delete 実行機構<br>
 */

public class PinsetOperatorFileReserveWindow extends JFrame implements
        ActionListener
{
    // for displaying.
    public TextArea displayArea;

    // selected files.
    private File[] selectingFile;

    // files to be copied.
    private File[] copyTargetFile;

    // selected files ( to be removed ).
    private File[] removeTargetFile;

    // Kernel
    PinsetOperatorKernel kernel;

    // Buttons
    public JButton copyButton;

    public JButton removeButton;

    public JButton listButton;

    // browser
    public PinsetOperatorBrowsable browsable;

    /**
     * add (select) Browsable interface.
     * 
     * @param b
     */
    public void addBrowserListener(PinsetOperatorBrowsable b)
    {
        this.browsable = b;
    }

    /**
     * constructor of <b>PinsetOperatorFileReserveWindow</b> w/ a specific
     * kernel
     * 
     * @param psk
     *            kernel of this controller.
     */
    public PinsetOperatorFileReserveWindow(PinsetOperatorKernel psk)
    {
        kernel = psk;

        init();

        return;
    }

    /**
     * constructor of <b>PinsetOperatorFileReserveWindow</b> without a kernel.
     */
    public PinsetOperatorFileReserveWindow()
    {
        // DON'T call init().
    }

    /**
     * builds the window and its components.
     */
    public void init()
    {
        // initialize for no files selected.
        selectingFile = new File[0];
        // ---------------------------------

        // Pack Based Coordinate
        setBounds(0, 0, 350, 160);
        // The window stays hidden until reserve() is called; reserve() uses visibility to decide
        // whether to clear the previous selection.
        setVisible(false);
        // Absolute positioning: every component below must be given explicit bounds or it will not
        // appear.
        getContentPane().setLayout(null);
        setTitle("Select");

        displayArea = new TextArea();
        displayArea.setBounds(10, 10, 320, 70);
        displayArea.setVisible(true);
        getContentPane().add(displayArea);

        // by default, String will be displayed in English.
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 3));
        copyButton = new JButton("Copy");
        copyButton.addActionListener(this);
        copyButton.setVisible(true);
        panel.add(copyButton);
        removeButton = new JButton("Remove");
        removeButton.addActionListener(this);
        removeButton.setVisible(true);
        panel.add(removeButton);
        listButton = new JButton("List");
        listButton.addActionListener(this);
        listButton.setVisible(true);
        panel.add(listButton);
        panel.setBounds(10, 90, 320, 24);
        getContentPane().add(panel);
        panel.setVisible(true);

        return;
    }

    /**
     * adds files to the reserved list and shows this window.
     * 
     * @param someFiles
     *            Files to be reserved on copy ( delete / etc ) target list.
     */
    public void reserve(File[] someFiles)
    {
        // Requires a kernel; a window built with the no-argument constructor has no kernel and no
        // components, so this fails until init() runs with one set.
        if (kernel.getLanguage() == PinsetOperatorKernel.LANGUAGE_JAPANESE)
        {
            setJapanese();
        }
        if (kernel.getLanguage() == PinsetOperatorKernel.LANGUAGE_ENGLISH)
        {
            setEnglish();
        }
        // for files reserve,
        // re-open this window may effective for window state.
        if (!isVisible())
        {
            // until reach here,
            // all files in window should be cleared.
            format();
        } // else.. if this window is already appeared

        // reserve
        File[] tmp = new File[selectingFile.length];

        for (int n = 0; n < selectingFile.length; n++)
        {
            tmp[n] = selectingFile[n];
        }

        // Grows the array by the added count, e.g. 2 reserved plus 3 new gives 5, with old entries
        // kept first in their order. Duplicates are not filtered.
        selectingFile = new File[selectingFile.length + someFiles.length];

        for (int m = 0; m < tmp.length; m++)
        {
            selectingFile[m] = tmp[m];
        }

        for (int m = 0; m < someFiles.length; m++)
        {
            selectingFile[tmp.length + m] = someFiles[m];
            // Only the name is shown, so two files with the same name in different directories
            // appear identical in the list.
            displayArea.append(someFiles[m].getName());
            displayArea.append(System.getProperty("line.separator"));
        }

        tmp = null;

        // re-draw display
        setVisible(true);

        return;
    }

    /**
     * adds a file to the reserved list and shows this window.
     * 
     * @param newFileReserve
     *            New File that should be reserved.
     */
    public void reserve(File newFileReserve)
    {
        if (kernel.getLanguage() == PinsetOperatorKernel.LANGUAGE_JAPANESE)
        {
            setJapanese();
        }
        if (kernel.getLanguage() == PinsetOperatorKernel.LANGUAGE_ENGLISH)
        {
            setEnglish();
        }
        // for files reserve,
        // re-open this window may effective for window state.
        if (!isVisible())
        {
            // until reach here,
            // all files in window should be cleared.
            format();
        } // else.. if this window is already appeared

        // reserve
        File[] tmp = new File[selectingFile.length];

        for (int n = 0; n < selectingFile.length; n++)
        {
            tmp[n] = selectingFile[n];
        }

        selectingFile = new File[selectingFile.length + 1];

        for (int m = 0; m < tmp.length; m++)
        {
            selectingFile[m] = tmp[m];
        }

        // The new file always goes in the last slot, after all previously reserved files.
        selectingFile[selectingFile.length - 1] = newFileReserve;
        tmp = null;
        displayArea.append(newFileReserve.getName());
        displayArea.append(System.getProperty("line.separator"));

        // re-draw display
        setVisible(true);

        return;
    }

    /**
     * <p>
     * format.
     * <p>
     * clears the reserved files and the displayed list.
     * 
     */
    public void format()
    {
        selectingFile = new File[0];
        // Both arrays are replaced with new empty arrays, not cleared in place, so arrays already
        // handed out keep their contents.
        removeTargetFile = new File[0];
        displayArea.setText("");

        return;
    }

    /**
     * <p>
     * return all reserved files.
     * 
     * @return set of reserved file(s)
     */
    public File[] getReservedFiles()
    {
        // Returns the live array, not a copy.
        return selectingFile;
    }

    public void setEnglish()
    {
        copyButton.setText("Copy");
        removeButton.setText("Remove");
        listButton.setText("List");
    }

    public void setJapanese()
    {
        copyButton.setText("コピー");
        removeButton.setText("削除");
        listButton.setText("リスト");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        Object component = actionEvent.getSource();

        // Any button click resets the kernel's Ctrl-held flag, since the mouse click ends a
        // Ctrl-based selection.
        kernel.keyPressing_CTRL = false;

        if (component == copyButton)
        {
            // The kernel receives the same array; a later reserve() or format() replaces the
            // window's field with a new array, so this reference keeps its contents.
            kernel.copyTargetFiles = selectingFile;

            setVisible(false);
        }
        else if (component == removeButton)
        {
            // 選択されたファイルを削除保管場所に移動する。
            // 既に削除保管場所にある場合はコンピュータから削除する。

            if (selectingFile.length == 0 || !kernel.isTrashReserved(selectingFile[0]))
            {
                int answer = JOptionPane
                        .showConfirmDialog(
                                null,
                                new String[]
                                {
                                        "これらのファイル（又はディレクトリ）を削除保管場所に移動しますか?",
                                        "Do you want to move these files ( or directories ) to `TrashReserver' directory?" },
                                "！ CAUTION ",
                                JOptionPane.YES_NO_OPTION);

                // "No" or closing the dialog does nothing.
                if (answer == JOptionPane.YES_OPTION)
                { // yes
                    for (int n = 0; n < selectingFile.length; n++)
                    {
                        kernel.trashFile(selectingFile[n]);
                        if (browsable != null)
                        {
                            browsable.fileRemoved(selectingFile[n]);
                        }
                    }
                }
            }
            else
            {
                int answer = JOptionPane
                        .showConfirmDialog(
                                null,
                                new String[]
                                {
                                        "これらのファイル（又はディレクトリ）をコンピュータから削除します。",
                                        "削除すると、ゴミ箱などからも復元する事はできません。",
                                        "本当に削除しますか?",
                                        "You will be unable to restor these files ( or directories ) anyway, if you delete it.",
                                        "Are you sure you want to delete these files ( or directories ) from your computer?" },
                                "！ CAUTION ", JOptionPane.YES_NO_OPTION);

                // Permanent deletion clears the selection afterwards; the move-to-trash branch
                // does not.
                if (answer == JOptionPane.YES_OPTION)
                { // yes
                    int procId = kernel
                            .getPreferredApplicationID(new File(
                                    "a.SYSTEM_DAEMON_PROCESSRESERVE"));
                    int d_procId = kernel
                            .getPreferredApplicationID(new File(
                                    "a.SYSTEM_DAEMON_REMOVEPROCESS"));

                    // Both daemon ids must be valid (positive) to hand removal to the process
                    // daemon; otherwise each file is deleted directly through the kernel.
                    if (d_procId > 0 && procId > 0)
                    {
                        for (int n = 0; n < selectingFile.length; n++)
                        {
                            // actual remove.
                            String[] argument =
                                    new String[]
                                    {
                                            Integer.toString(d_procId), // remove process id
                                            selectingFile[n].getPath() // file or directory path
                                    };
                            // Each file becomes a separate daemon request with arguments of
                            // remove-process id then path.
                            kernel.generate_DIRECT(argument, procId);
                        } // for over all files each.
                    }
                    else
                    {
                        for (int n = 0; n < selectingFile.length; n++)
                        {
                            kernel.deleteFile(selectingFile[n]);
                        }
                    }

                    // reset reserved files.
                    format();
                }
            }

            // finish dialog.
            setVisible(false);
        }
        else if (component == listButton)
        {
            int listId = kernel.getPreferredApplicationID(new File(
                    "a.filelist"));

            // The listing gets the whole selection at once, and the selection is kept for later
            // use.
            kernel.generate(selectingFile, listId);

            setVisible(false);
        }

        return;
    }
}
