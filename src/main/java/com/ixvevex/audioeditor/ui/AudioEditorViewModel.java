/*
 * Empty ViewModel subclass with no state or methods of its own.
 */
package com.ixvevex.audioeditor.ui;

import androidx.lifecycle.ViewModel;

public class AudioEditorViewModel extends ViewModel {
}
