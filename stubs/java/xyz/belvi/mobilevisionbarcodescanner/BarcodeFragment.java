// Stand-in for the Mobile Vision barcode scanner library's fragment (no registry here serves that
// library). It holds the retriever it is given and runs no camera.
package xyz.belvi.mobilevisionbarcodescanner;

import androidx.fragment.app.Fragment;

public class BarcodeFragment extends Fragment {
    private BarcodeRetriever retriever;

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }
}
